package app.health

import java.util.Locale

/** Keeps health-event fields short and safe: lowercase snake-case names, bounded values, known keys only. */
object EventSanitizer {
    /** The keys an event may carry. */
    val allowedKeys: Set<String> = setOf(
        "route_stage", "route_source", "route_reject_reason", "destination_status",
        "attempt_sequence", "destination_candidate_count", "failure_kind",
    )

    /** "Route Stage" becomes "route_stage": lowercase, and every run of other characters one underscore. */
    fun sanitizeName(name: String): String =
        name.trim().lowercase(Locale.ROOT).replace(Regex("[^a-z0-9_]+"), "_").trim('_').take(80)

    /** The value cut to at most max characters. */
    fun truncateValue(max: Int, value: String?): String? = value?.take(max)
}
