package text

/**
 * String helpers: a text cut to a length.
 */
object TextHelpers {
    /** At most the first [maxLength] characters of [text]. */
    @JvmStatic
    fun shorten(maxLength: Int, text: String): String = text.take(maxLength)
}
