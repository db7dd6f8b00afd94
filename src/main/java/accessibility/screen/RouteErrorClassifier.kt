/*
 * Maps a route failure to one stable reason code. classifyError tries four steps in turn: an exact
 * rejection code in the message, an exact fallback code, a rejection code embedded in the methods
 * trace, then keyword matching over lowercased text. In the last step the first matching keyword
 * group wins, and route_not_found is the catch-all. normalize supplies the first step and can be
 * used on its own.
 */
package accessibility.screen

object RouteErrorClassifier {
    /**
     * Codes that classifyError passes through unchanged when found in the message or the methods
     * trace. The keyword fallback never produces any of them.
     */
    @JvmField
    val rejectionCodes: Set<String> = setOf(
        "route_b_ambiguous_address",
        "route_b_address_evidence_mismatch",
        "route_b_city_mismatch",
        "route_a_offline_origin_mismatch",
        "route_a_anchor_mismatch",
        "route_a_unverified_after_pickup_rejection",
        "no_coords_foreign_city_rejected",
        "no_coords_generic_destination_rejected",
        "no_coords_repeated_metric_rejected",
        "no_coords_unverified_page_rejected",
        "route_distance_below_endpoint_span",
        "invalid_route",
        "route_explicit_locality_mismatch",
        "route_waypoint_count_mismatch",
        "route_house_number_mismatch",
        "route_a_outside_pickup_radius",
        "no_coords_distance_mismatch_rejected",
    )

    /**
     * Every result the keyword branch can return is in this set, so a message that already holds
     * one comes back as is.
     */
    @JvmField
    val fallbackCodes: Set<String> = setOf(
        "superseded",
        "config_runtime_missing",
        "gateway_required_failed",
        "gateway_failed_then_fallback",
        "stale_route_page",
        "route_url_missing",
        "timeout",
        "network_error",
        "webview_not_ready",
        "route_not_found",
    )

    /**
     * Captures a lowercase-and-underscore name between a colon and a closing bracket. For example,
     * "x:route_b_city_mismatch]" yields route_b_city_mismatch.
     */
    @JvmField
    val embeddedCodePattern: Regex = ":([a-z_]+)]".toRegex()

    @JvmStatic
    fun classifyError(errorMessage: String, methods: String, diagnosticState: String): String {
        val normalizedError = normalize(errorMessage)
        if (normalizedError != "other") {
            return normalizedError
        }
        // This is an exact, case-sensitive match with no trimming, unlike normalize.
        if (errorMessage in fallbackCodes) {
            return errorMessage
        }
        // Rejection codes may be embedded in the methods trace as ":code]"
        val embeddedRejection = embeddedCodePattern.findAll(methods)
            .map { it.groupValues[1] }
            .firstOrNull { it in rejectionCodes }
        if (embeddedRejection != null) {
            return embeddedRejection
        }
        // error leaves out diagnosticState, so the network and webview keywords are searched only
        // in the message and methods. The other checks also search the state, except
        // pageready=false, which is read only from it.
        val error = "$errorMessage $methods".lowercase()
        val state = "$errorMessage $methods $diagnosticState".lowercase()
        // Order settles overlaps. "SocketTimeoutException" hits "timeout" before the network
        // "socket" check, so it becomes timeout. Any text containing "stale" beats timeout.
        return when {
            "superseded" in state -> "superseded"
            "runtime_y2_code_missing" in state || "runtime=false" in state || "without_runtime_js" in state -> "config_runtime_missing"
            "missing_endpoint" in state || "cloud_gateway_required" in state || "gateway_required" in state -> "gateway_required_failed"
            "cloud_gateway" in state || "gateway=" in state -> "gateway_failed_then_fallback"
            "stale page" in state || "stale_page" in state || "stale" in state -> "stale_route_page"
            "нет url" in state || "no url" in state || "routeurlcount=0" in state || "route url" in state -> "route_url_missing"
            "timeout" in state -> "timeout"
            "http" in error || "ssl" in error || "socket" in error || "network" in error -> "network_error"
            "webview" in error || "renderer" in error || "destroy" in error || "null" in error || "pageready=false" in state -> "webview_not_ready"
            else -> "route_not_found"
        }
    }

    @JvmStatic
    fun normalize(reason: String): String {
        val normalized = reason.trim().lowercase()
        // " Invalid_Route " becomes invalid_route. Unknown and fallback codes both give "other".
        return if (normalized in rejectionCodes) normalized else "other"
    }
}
