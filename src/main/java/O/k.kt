package O

import android.graphics.Typeface

/**
 * Told the font once it is loaded.
 */
fun interface k {
    fun c(typeface: Typeface)
}
