package app.history.ui

/**
 * Результат парсинга фактуры.
 * Если [fact] != null — парсинг успешен.
 * Если [fact] == null — [reason] содержит текст причины отказа.
 */
data class ParseResult(
    val fact: TripFact? = null,
    val reason: String = "",
)
