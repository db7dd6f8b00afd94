package artifact

/** An overlay set over a shape drawable (see shape.ShapeFillDrawable.setShapeOverlay). */
class Artifact
