/*
 * Supplies small, stateless mappers and predicates selected by kind, for use with collection and
 * sequence operations. Kind 16 sanitizes one event attribute entry, and kind 17 filters the
 * resulting pairs against the allowed keys. The remaining kinds are null checks, hex formatting of
 * bytes, regex group extraction, text normalization, page event logging and address alias rule
 * tests.
 */
package app.functions

import app.pricing.AddressAliasRule
import app.pricing.FileLogger
import app.pricing.PriceComponent
import app.health.EventSanitizer
import app.address.AddressNormalizer
import app.webview.OtherPageEvent
import app.webview.PageError
import app.webview.PageEvent
import app.webview.PageFinished
import app.webview.PageSnapshot
import app.webview.PageStarted
import app.webview.RendererGone

import accessibility.screen.RouteErrorClassifier

import java.net.URLEncoder
import java.util.Locale

import app.orderhistory.TextWithY

class MapperLambda(private val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> p1 == null
        1 -> p1
        2 -> p1 as? D3.x_2
        3 -> p1 as? D3.Y_2
        4 -> (p1 as PriceComponent).amount > 0.0
        5 -> "%02x".format(p1 as Byte)
        6 -> AddressNormalizer.RUSSIAN_PREFIXED_NAME.find(p1 as String)?.groupValues?.getOrNull(1)?.trim()
        7 -> "%02x".format(p1 as Byte)
        // Masks to 0..255 so a negative byte such as -1 prints as "ff", and fixes the locale for
        // stable output.
        8 -> "%02x".format(Locale.US, (p1 as Byte).toInt() and 0xff)
        // Logs page events and returns Unit. A missing load is logged as session 0, and error text
        // is cut to 80 characters.
        9 -> when (val event = p1 as PageEvent) {
            is PageStarted -> FileLogger.debug("TaxiQuote", "taxi_web_page event=start session=${event.load?.sessionId ?: 0L}")
            is PageFinished -> FileLogger.debug("TaxiQuote", "taxi_web_page event=finish session=${event.load?.sessionId ?: 0L}")
            is PageError -> FileLogger.warning("TaxiQuote", "taxi_web_page event=error session=${event.load?.sessionId ?: 0L} reason=${event.text.take(80)}")
            is RendererGone -> FileLogger.warning("TaxiQuote", "taxi_web_page event=renderer_gone session=${event.load?.sessionId ?: 0L}")
            is OtherPageEvent -> Unit
        }
        10 -> URLEncoder.encode(p1 as String, "UTF-8")
        // Returns null when group 1 is absent or is not a number.
        11 -> (p1 as MatchResult).groupValues.getOrNull(1)?.toDoubleOrNull()
        12 -> (p1 as Double) > 0.0
        13 -> (p1 as PageSnapshot).describe()
        14 -> (p1 as StackTraceElement).className
        15 -> "%02x".format(p1 as Byte)
        // Maps an attribute to a sanitized key-value pair, or to null when the value is rejected,
        // so callers can drop it. The entry value must be a non-null String, or the cast throws.
        16 -> {
            val entry = p1 as Map.Entry<*, *>
            val key = entry.key as String
            var value: String? = entry.value as String
            val normalizedKey = EventSanitizer.sanitizeName(key)
            when (normalizedKey) {
                "route_stage" -> if (value !in listOf("route_load", "destination_validation", "endpoint_validation")) {
                    value = null
                }
                "route_source" -> if (value !in listOf("y2", "y3", "cache")) {
                    value = null
                }
                "route_reject_reason" -> if (RouteErrorClassifier.normalize(value!!) == "other" && value != "other") {
                    value = null
                }
                "destination_status" -> if (value !in listOf("accepted", "ambiguous", "rejected", "unverified")) {
                    value = null
                }
                "attempt_sequence" -> value = value?.toLongOrNull()?.takeIf { it > 0 }?.toString()
                "destination_candidate_count" -> value = value?.toIntOrNull()?.takeIf { it in 0..1_000 }?.toString()
                "failure_kind" -> if (!Regex("^[a-z][a-z0-9_]{0,79}$").matches(value!!)) {
                    value = null
                }
                else -> value = EventSanitizer.truncateValue(240, value)
            }
            value?.let { normalizedKey to it }
        }
        17 -> EventSanitizer.allowedKeys.contains((p1 as Pair<*, *>).first as String)
        18 -> (p1 as MatchResult).groupValues.getOrNull(1)?.let {
            // "1 234,50" becomes "1234.50", then 1234.5, and toInt truncates it to 1234. Null is
            // returned when the text does not parse.
            it.replace(" ", "").replace(",", ".").toDoubleOrNull()?.toInt()
        }
        19 -> (p1 as TextWithY).text.trim()
        20 -> (p1 as Int) > 1
        21 -> (p1 as TextWithY).text
        // Lowercases the text and folds U+0451 into U+0435, so both spellings compare equal.
        22 -> (p1 as String).lowercase(Locale.ROOT).replace('\u0451', '\u0435')
        // Uppercases only the first character, using title case, and leaves the rest unchanged.
        23 -> (p1 as String).replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
        24 -> (p1 as AddressAliasRule).enabled
        25 -> (p1 as AddressAliasRule).match == "street_prefix"
        26 -> (p1 as AddressAliasRule).enabled
        // A rule matches either a whole point of interest or one whose text it contains.
        27 -> (p1 as AddressAliasRule).let { it.match == "poi" || it.match == "poi_contains" }
        28 -> (p1 as String).trim()
        else -> !(p1 as String).isBlank()
    }
}
