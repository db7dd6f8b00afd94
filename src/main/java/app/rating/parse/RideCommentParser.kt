package app.rating.parse

/** Reads money amounts out of the order's comment lines, e.g. "1 234,50" as 1234.5. */
class RideCommentParser {
    fun parseAmount(text: String): Double? = text.replace(" ", "").replace(",", ".").toDoubleOrNull()
}
