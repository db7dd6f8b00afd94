package text

import app.address.AddressCatalog

/** Compares place names as the address code does. */
object TextMatcher {
    /** True when both name the same place once normalized (case, ё, punctuation); a blank second name matches nothing. */
    @JvmStatic
    fun sameName(first: String, second: String): Boolean = AddressCatalog.sameName(first, second)
}
