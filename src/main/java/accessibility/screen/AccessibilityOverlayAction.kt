/*
 * Packs numbered actions into one callback object, where the mode fixed at construction picks the
 * branch that runs on every call. Overlay modes cast the argument to OrderOverlay and push it a
 * status line, an error, a badge or a settlement taken from the service. Text modes cast it to
 * String and return a transformed string or a Boolean address verdict.
 */
package accessibility.screen

import app.pricing.CityResolver
import ru.s8.price.R
import ru.landador.service.OrderOverlay
import ru.landador.service.YandexProAccessibilityService

/**
 * mode is never validated: any value outside 0 to 12 falls to the default status message. The
 * argument must have the type the mode expects, or the cast throws ClassCastException.
 */
class AccessibilityOverlayAction(private val service: YandexProAccessibilityService, private val mode: Int) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? {
        when (mode) {
            0 -> (o as OrderOverlay).showStatus(service.getStatusMessage())
            1 -> (o as OrderOverlay).showStatus(service.getString(R.string.overlay_waiting_order))
            // With no tariff class, an empty one is passed.
            2 -> (o as OrderOverlay).setIntercityBadge(service.lastTariffClass ?: "", service.isIntercity)
            3 -> (o as OrderOverlay).onPriceError(service.getString(R.string.overlay_error_generic))
            4 -> (o as OrderOverlay).showStatus(service.getString(R.string.overlay_fetching_price))
            5 -> return YandexProAccessibilityService.stripAddressDetails(o as String)
            // Heuristic: does the text look like an address line
            6 -> return (o as String).let { text ->
                val lower = text.lowercase()
                // Accepts 5 to 140 characters that contain none of the listed order, fare and
                // payment words, are not a bare number with an optional ruble sign, and hold no
                // "distance км · time мин" pair. It then needs a street or place keyword, a
                // standalone short abbreviation, a word of three or more letters followed by a
                // house number, or a known city name plus a digit. "Тверская 12" passes every
                // exclusion and matches the word-plus-number pattern, giving true. "12 км · 15
                // мин" fails on "км".
                text.length >= 5 && text.length <= 140 && !listOf("принять", "заказ", "маршрут", "укажите маршрут", "км", "мин", "₽", "руб", "тг", "тенге", "so'm", "сум", "наличные", "карта", "комфорт", "эконом", "рейтинг", "подача").any { lower.contains(it) } && !"^\\+?\\d+\\s*₽?$".toRegex().matches(text.trim()) && !"\\d+[,.]?\\d*\\s*км\\s*[·•\\-–—]\\s*\\d+\\s*мин".toRegex(RegexOption.IGNORE_CASE).containsMatchIn(text) && (listOf("улица", "ул.", "улиц", "улиц.", "проспект", "просп.", "пр-т", "пр-т.", "пр.", "переулок", "пер.", "перул", "перул.", "п-к", "площадь", "пл.", "шоссе", "проезд", "пр-д", "пр-д.", "прзд", "прзд.", "набережная", "наб.", "бульвар", "бул.", "б-р", "б-р.", "бульв", "бульв.", "вокзал", "аэропорт", "порт", "станция", "микрорайон", "мкр.", "м-н", "м-н.", "село", "поселок", "посёлок", "пос.", "деревня", "станица", "хутор", "территория", "район", "город", "снт", "днп", "тсн", "тсж", "дск", "лпх", "жк", "дом", "д.", "корпус", "корп.", "к.", "строение", "стр.", "лит.", "көшесі", "көш.", "даңғылы", "даңғ.", "көше", "ko'chasi", "ko\u02bbchasi", "ko\u2018chasi", "kocha", "mahalla", "mavze", "mavzesi", "street", "avenue").any { lower.contains(it) } || "(?i)(^|[\\s,])(?:ул|у|просп|пр-т|пер|перул|п-к|пр-д|прзд|наб|бул|б-р|бульв|пл|ш|тр|мкр|м-н|д|корп|к|стр|лит|пос|г|жк)(?:\\.)?(?=$|[\\s,])".toRegex().containsMatchIn(text) || "\\p{L}{3,}[\\s,]+(?:\\d+|\\d+[/\\-]\\d+|\\d+[а-яa-z])".toRegex(RegexOption.IGNORE_CASE).containsMatchIn(text) || (CityResolver.findCityName(text) != null && text.any { ch -> ch.isDigit() }))
            }
            // Unlike mode 2, this passes true as the intercity flag whatever service.isIntercity
            // holds.
            7 -> (o as OrderOverlay).setIntercityBadge(service.lastTariffClass ?: "", true)
            8 -> return YandexProAccessibilityService.normalizeText(o as String)
            9 -> return YandexProAccessibilityService.normalizeText(o as String)
            10 -> (o as OrderOverlay).setSettlement(service.confirmedSettlement)
            11 -> (o as OrderOverlay).setSettlement(service.confirmedSettlement)
            12 -> (o as OrderOverlay).showError(service.getStatusMessage())
            else -> (o as OrderOverlay).showStatus(service.getStatusMessage())
        }
        // Overlay modes end here, so callers get Unit. Only modes 5, 6, 8 and 9 return a value.
        return Unit
    }
}
