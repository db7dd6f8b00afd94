/*
 * Pulls order details out of text read from a screen: a drop-off note, currency amounts, and loose
 * matches between addresses. extractNote tries several strategies in turn, cleaning each candidate
 * with stripBullets and accepting it only if isMeaningfulNote passes. splitLines turns the raw
 * texts into trimmed lines for the line-based steps. isSimilarAddress runs both sides through
 * normalizeAddress and tokenize before comparing them. The object holds no mutable state.
 */
package app.history.ui

import java.util.Locale

object OrderTextParser {
    val paymentMethods = mapOf(
        "наличн" to "cash",
        "карт" to "card",
        "безнал" to "card",
    )

    /**
     * Leading pipes, bullets, dashes and spaces are removed before whitespace is collapsed, so "•
     * ул. Ленина  5" becomes "ул. Ленина 5".
     */
    fun stripBullets(value: String): String =
        value
            .replace(Regex("^[|•·\\-\\s]+"), "")
            .replace(Regex("\\s+"), " ")
            .trim()

    fun extractNote(screenTexts: ArrayList<String>): String? {
        // Matches a Cyrillic or Latin point-B marker between " / " separators and lazily captures
        // up to the next separator that is followed by a time or a status word; "Б / Ленина 5 /
        // 12:30" captures "Ленина 5".
        val explicitRegex = Regex(
            "(?:^|\\s/\\s)[БB]\\s/\\s(.+?)(?=\\s/\\s(?:\\d{1,2}:\\d{2}|завершить|оплата|пассажир|звонок|ожидание)(?:\\s/\\s|$))",
            RegexOption.IGNORE_CASE,
        )
        // Newlines become " / " so that each raw text is matched whole, before any splitting.
        screenTexts.forEach { raw ->
            val normalized = raw.replace(Regex("[\\r\\n]+"), " / ")
            explicitRegex.find(normalized)?.groupValues?.getOrNull(1)?.let { value ->
                stripBullets(value).takeIf { isMeaningfulNote(it) }?.let { return it }
            }
        }

        val screenLines = splitLines(screenTexts)
        // The second strategy looks for a line that is only the marker and takes the first
        // meaningful line among the four after it.
        for (index in screenLines.indices) {
            if (screenLines[index].equals("Б", ignoreCase = true) ||
                screenLines[index].equals("B", ignoreCase = true)
            ) {
                val next = screenLines.drop(index + 1).take(4).map(::stripBullets)
                val note = next.firstOrNull(::isMeaningfulNote)
                if (note != null) return note
            }
        }

        val regex = Regex(
            "(?:^|\\s/\\s)[БB]\\s/\\s(.+?)(?=\\s/\\s(?:\\d{1,2}:\\d{2}|завершить|оплата|пассажир|звонок|ожидание)(?:\\s/\\s|$))",
            RegexOption.IGNORE_CASE,
        )
        screenLines.forEach { raw ->
            val normalized = raw.replace(Regex("[\\r\\n]+"), " / ")
            regex.find(normalized)?.groupValues?.getOrNull(1)?.let { value ->
                stripBullets(value).takeIf { isMeaningfulNote(it) }?.let { return it }
            }
        }
        // Fall back to the lines before the pickup marker, nearest first.
        val orderIndex = screenLines.indexOfFirst { it.lowercase(Locale.ROOT).contains("подача") }
        // Without a "подача" line, only the first eight lines are searched; asReversed tries the
        // line nearest the marker, or the eighth line, first.
        val candidateLines = if (orderIndex >= 0) screenLines.take(orderIndex) else screenLines.take(8)
        candidateLines.asReversed().map(::stripBullets).firstOrNull(::isMeaningfulNote)?.let { return it }
        return null
    }

    /**
     * Captures digits, possibly grouped by spaces, with an optional fraction, placed before a
     * currency sign or word; "1 250,50 ₽" yields 1250.5. A match that fails to parse once spaces
     * are removed and the comma becomes a dot is dropped.
     */
    fun extractPrices(text: String): List<Double> =
        Regex(
            "(?<!\\d)(\\d[\\d\\s]{1,7}(?:[.,]\\d+)?)\\s*" +
                "(?:₽|руб\\.?|р(?![а-яa-z])|rub\\b|₸|тг\\.?|тенге|kzt\\b|br\\b|byn\\b|бел\\.?\\s*руб\\.?|" +
                "с(?![а-яa-z])|сом|kgs\\b|so['’]?m|сум|uzs\\b|₾|лари|gel\\b|֏|драм|amd\\b)" +
                "(?![а-яa-z])",
            RegexOption.IGNORE_CASE,
        )
            .findAll(text)
            .filterNot { match ->
                match.groupValues[1]
                    .replace(" ", "")
                    .replace(",", ".")
                    .toDoubleOrNull() == null
            }
            .map { match ->
                match.groupValues[1]
                    .replace(" ", "")
                    .replace(",", ".")
                    .toDouble()
            }
            .toList()

    /**
     * A note needs 5–160 characters, no blocked entry as a substring (one of up to four characters
     * as a whole word, so "Комсомольская" passes), and a letter plus a digit or comma. "Ленина 5"
     * passes and "Центр" fails.
     */
    fun isMeaningfulNote(value: String): Boolean {
        if (value.length !in 5..160) return false
        val lower = value.lowercase(Locale.ROOT)
        val blocked = listOf(
            "ориентировочная",
            "оплата",
            "стоимость",
            "пассажир",
            "звонок",
            "ожидание",
            "завершить",
            "комфорт",
            "эконом",
            "подача",
            "₽",
            "руб",
            "₸",
            "тг",
            "тенге",
            "br",
            "byn",
            "сом",
            "сум",
            "so'm",
            "₾",
            "лари",
            "֏",
            "драм",
            "км",
            "мин",
        )
        // Longer entries match anywhere, so "пассажира" is blocked by "пассажир"; short ones need
        // non-letters around them, so "мин" blocks "5 мин" but not "минская".
        if (blocked.any { if (it.length > 4) it in lower else Regex("(?<!\\p{L})${Regex.escape(it)}(?!\\p{L})").containsMatchIn(lower) }) return false
        return lower.any { it.isLetter() } && (lower.any { it.isDigit() } || "," in lower)
    }

    /**
     * ё is folded before the [^а-яa-z0-9] step because it lies outside the а-я range and would
     * otherwise become a space. Times are removed while their colon is still present. "Б  Ленина,
     * 5" becomes "ленина 5".
     */
    fun normalizeAddress(value: String): String =
        value
            .lowercase(Locale.ROOT)
            .replace('ё', 'е')
            .replace(Regex("\\b\\d{1,2}:\\d{2}\\b"), " ")
            .replace(Regex("^(?:а|a|б|b)\\s+"), " ")
            .replace(Regex("[^а-яa-z0-9]+"), " ")
            .replace(Regex("\\b(улица|ул|проспект|просп|пр|т|переулок|пер|дом|д)\\b"), " ")
            .replace(Regex("\\b(этаж|подъезд|под)\\s*\\d+\\b"), " ")
            .replace(Regex("\\b(завершить|пассажир|оплата|картой|наличными|стоимость|поездки|учетом|пробок)\\b"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()

    /**
     * Splits at newlines and at a slash with whitespace on both sides, so "Б / Ленина 5" gives "Б"
     * and "Ленина 5". Non-breaking spaces become plain ones first so that \s matches them.
     */
    fun splitLines(values: ArrayList<String>): ArrayList<String> =
        values
            .flatMap { raw ->
                raw
                    .replace('\u00A0', ' ')
                    .replace('\u202F', ' ')
                    .split(Regex("\\s+/\\s+|[\\r\\n]+"))
            }
            .map { it.trim() }
            .filterTo(ArrayList()) { it.isNotBlank() }

    /**
     * Blank input never matches, and equal strings or one contained in the other as whole words
     * match. Otherwise every token of the smaller set must appear in the larger.
     */
    fun isSimilarAddress(left: String, factPointB: String): Boolean {
        val normalizedLeft = normalizeAddress(left)
        val normalizedRight = normalizeAddress(factPointB)
        if (normalizedLeft.isBlank() || normalizedRight.isBlank()) return false
        if (normalizedLeft == normalizedRight) return true
        // Space padding makes containment whole-word: "ленина 5" is inside "ленина 5 2" but not
        // inside "ленина 52".
        if (" $normalizedLeft ".contains(" $normalizedRight ") || " $normalizedRight ".contains(" $normalizedLeft ")) {
            return true
        }

        val leftTokens = normalizedLeft.tokenize()
        val rightTokens = normalizedRight.tokenize()
        if (leftTokens.isEmpty() || rightTokens.isEmpty()) return false
        val small = if (leftTokens.size <= rightTokens.size) leftTokens else rightTokens
        val large = if (leftTokens.size <= rightTokens.size) rightTokens else leftTokens
        // This subset test catches non-adjacent matches: {ленина, 5} lies within {ленина, корпус,
        // 5}. When both sets are the same size, left counts as the smaller one.
        return small.all { it in large }
    }

    /**
     * Keeps tokens longer than two characters or holding a digit, so "5" stays and "на" goes.
     */
    fun String.tokenize(): Set<String> =
        split(' ')
            .filter { token ->
                token.length > 2 ||
                    token.any { it.isDigit() }
            }
            .filter { token -> token !in setOf("улица", "ул", "дом", "д") }
            .toSet()
}
