package typeface

import android.content.Context
import android.graphics.Typeface
import androidx.core.graphics.TypefaceCompat
import androidx.core.provider.FontsContractCompat

/**
 * Makes typefaces from fetched font files.
 */
object TypefaceFactory {
    @JvmField val impl = Impl()

    class Impl {
        /** The typeface of [fonts] in [style], or null when none can be made. */
        fun createFromFonts(context: Context, fonts: Array<FontsContractCompat.FontInfo>, style: Int): Typeface? =
            TypefaceCompat.createFromFontInfo(context, null, fonts, style)
    }
}
