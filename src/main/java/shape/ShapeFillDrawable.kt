package shape

import app.pricing.BackendAdapter
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel

/** Material's shape drawable as MaterialButtonHelper fills it, with the slots the helper sets on it. */
class ShapeFillDrawable(model: ShapeAppearanceModel) : MaterialShapeDrawable(model) {
    /** The helper's tint configuration. */
    @JvmField
    var adapter: BackendAdapter? = null

    /** The settings the helper writes before it invalidates the drawable. */
    @JvmField
    val state = ShapeState()

    /** The overlay set over the shape, if any. */
    var overlay: ShapeOverlay? = null
        private set

    /** Draws the shape of [override] in place of the drawable's own. */
    fun setShapeAppearanceOverride(override: ShapeOverride) = setShapeAppearanceModel(override.shape)

    fun setShapeOverlay(overlay: ShapeOverlay) {
        this.overlay = overlay
    }
}

/** The settings of a [ShapeFillDrawable]. */
class ShapeState {
    /** The corner radius, in pixels. */
    @JvmField
    var cornerRadius = 0
}

/** A shape that takes the place of a drawable's own. */
class ShapeOverride(@JvmField val shape: ShapeAppearanceModel)
