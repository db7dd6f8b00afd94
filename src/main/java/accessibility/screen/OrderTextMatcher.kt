/*
 * Classifies texts read from screen nodes: it detects accept-with-completion command sets, checks
 * route sources, reports missing route points and labels address conflicts. Comparisons run on
 * normalizeText output, which may append a windows-1251-to-UTF-8 redecoded copy, then lowercases,
 * folds ё to е, unifies dashes and collapses whitespace, so phrases match regardless of case, dash
 * style and spacing.
 */
package accessibility.screen

import app.orderhistory.ParsedOrderData
import java.nio.charset.Charset
import java.util.Locale

/**
 * Text-matching and classification helpers for screen node texts,
 * including repair of mojibake.
 */
internal object OrderTextMatcher {

    /**
     * True only when some part contains "принять" and some part, possibly a different one, is
     * completion text.
     */
    fun matchesAcceptCommand(parts: List<String>): Boolean {
        val hasAccept = parts.any { part ->
            normalizeText(part).contains("принять")
        }
        if (!hasAccept) return false

        return parts.any { isCompletionText(it) }
    }

    fun isCompletionText(text: String): Boolean {
        val normalized = normalizeText(text)
        return listOf(
            "завершить",
            "стоимость поездки с учетом пробок",
            "стоимость поездки с учетом",
            "оплата картой",
            "оплата наличными",
            "ваш доход",
            "начисления по заказу",
            "расчет стоимости",
            "расчёт стоимости",
        ).any { normalized.contains(it) }
    }

    private const val ALLOWED_ROUTE_SOURCE = "y2"
    private const val ALLOWED_CACHE_SOURCE = "cache"

    /** Route sources accepted for an active route: "y2", "y3" and "cache". */
    fun isAllowedRouteSource(activeRouteSource: String): Boolean =
        activeRouteSource == ALLOWED_ROUTE_SOURCE || activeRouteSource == "y3" ||
            activeRouteSource == ALLOWED_CACHE_SOURCE

    fun buildNoPointMessage(parsedData: ParsedOrderData): String? {
        // Each null or blank point is listed: both missing gives "Нет точки А/Б", only B gives
        // "Нет точки Б", and neither gives null.
        val missingPoints = listOfNotNull(if (!parsedData.pointA.isNullOrBlank()) null else "А", if (!parsedData.pointB.isNullOrBlank()) null else "Б").joinToString("/")
        return if (missingPoints.isEmpty()) null else "Нет точки $missingPoints"
    }

    fun normalizeText(text: String): String {
        // Fix mojibake: if text contains Cyrillic Р/С artifacts from double-encoding, re-decode
        var fixed = text
        // Redecoding runs only when the text contains Р or С, and the original is kept beside the
        // decoded form so containment checks can hit either; any exception leaves the text
        // unchanged.
        if (fixed.contains('Р') || fixed.contains('С')) {
            try {
                // Re-encode as windows-1251 and decode the bytes as UTF-8
                @Suppress("CharsetObjectCanBeUsed")
                val cp1251 = Charset.forName("windows-1251")
                val decoded = String(fixed.toByteArray(cp1251), Charsets.UTF_8)
                // Append the decoded form only when it differs
                if (decoded != fixed) fixed = "$text $decoded"
            } catch (_: Exception) {}
        }
        return fixed.lowercase(Locale.ROOT).replace('ё', 'е')
            .replace("–", "-")
            .replace("—", "-")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * Returns the first matching label or null; a and b must both be non-blank, and address only
     * feeds the marker check and the blank test.
     */
    fun classifyConflict(a: String?, b: String?, address: String?): String? {
        val left = a?.trim().orEmpty()
        val right = address?.trim().orEmpty()
        val endpoint = b?.trim().orEmpty()

        if (left.isBlank() || endpoint.isBlank()) return null

        val leftKey = stripEntrance(left)
        val endpointKey = stripEntrance(endpoint)
        // "Ленина 5, подъезд 2" against "Ленина 5" with a blank address strips to "ленина 5" on
        // both sides and yields same_endpoint.
        if (leftKey.isNotBlank() && leftKey == endpointKey && right.isBlank()) {
            return "same_endpoint"
        }

        // Matches a lone А/Б marker, Cyrillic or Latin in any case, forming a whole segment
        // bounded by start, end, newline, comma or slash, as in "Ленина 5, А".
        val embeddedMarkerPattern = Regex("""(?iu)(^|[\n,/]\s*)(а|a|б|b)\s*([\n,/]|$)""")
        if (embeddedMarkerPattern.find(left) != null || embeddedMarkerPattern.find(endpoint) != null || embeddedMarkerPattern.find(right) != null) {
            return "embedded_route_marker"
        }

        val mixedFragments = listOf(
            "принять",
            "завершить",
            "стоимость поездки",
            "вы находитесь здесь",
            "уточнить",
            "пропустить"
        )

        // Fragment detection checks only a and b, never the address.
        val normalizedLeft = normalizeText(left)
        val normalizedEndpoint = normalizeText(endpoint)
        if (mixedFragments.any { normalizedLeft.contains(it) || normalizedEndpoint.contains(it) }) {
            return "mixed_screen_fragment"
        }

        return null
    }

    /**
     * Drops everything from the first entrance, floor or flat keyword onward, then turns each run
     * of non-letter, non-digit characters into one space.
     */
    fun stripEntrance(text: String): String {
        val normalized = normalizeText(text)
            .replace(Regex("""(?iu)(^|[\s,;./-]+)(подъезд|парадная|этаж|кв|квартира)([\s,;./-]+|$).*$"""), "")
            .replace(Regex("""[^\p{L}\p{N}]+"""), " ")
            .trim()

        return normalized
    }

    /** Phrases of the incoming-call and pre-trip screens. */
    val incomingCallPhrases = listOf("звонок от пассажира", "входящий вызов", "отклонить", "отмена", "на месте", "начать поездку")
    /** Phrases of the order action buttons. */
    val acceptPhrases = listOf("принять", "на месте", "начать поездку", "завершить")
    /**
     * Holds the same phrases, in the same order, as the list that isCompletionText checks.
     */
    val completePhrases = listOf("завершить", "стоимость поездки с учетом пробок", "стоимость поездки с учетом", "оплата картой", "оплата наличными", "ваш доход", "начисления по заказу", "расчет стоимости", "расчёт стоимости")
}
