package color

import android.content.res.ColorStateList
import com.google.android.material.ripple.RippleUtils

/** Makes ripple colors fit for a RippleDrawable. */
object ColorStateSanitizer {
    /** Material's sanitized form of [rippleColor]. */
    @JvmStatic
    fun sanitize(rippleColor: ColorStateList?): ColorStateList = RippleUtils.sanitizeRippleDrawableColor(rippleColor)
}
