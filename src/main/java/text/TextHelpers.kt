package text

/**
 * String helpers under the names the app's callers use.
 */
object TextHelpers {
    /** At most the first [maxLength] characters of [text]. */
    @JvmStatic
    fun shorten(maxLength: Int, text: String): String = text.take(maxLength)
}
