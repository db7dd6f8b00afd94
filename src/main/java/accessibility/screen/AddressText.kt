package accessibility.screen

/**
 * An address reduced for comparison: lower case, ё as е, punctuation as spaces, runs of spaces
 * collapsed. "Ул. Ленина, 5" and "ул ленина 5" give the same text.
 */
internal fun String.normalizeAddressText(): String =
    OrderTextMatcher.normalizeText(this).replace(Regex("""[^\p{L}\p{N}]+"""), " ").trim()
