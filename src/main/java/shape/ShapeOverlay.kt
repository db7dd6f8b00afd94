package shape

/** An overlay set over a shape drawable (see ShapeFillDrawable.setShapeOverlay). */
class ShapeOverlay
