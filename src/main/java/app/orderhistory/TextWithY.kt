package app.orderhistory

/**
 * Data class equality: instances match only when both text and y match.
 */
data class TextWithY(val text: String, val y: Int)
