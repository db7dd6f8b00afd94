/*
 * Records the outcome of checking a destination address and converts it to and from JSON. toJson
 * writes snake_case keys plus a version field of 2, and fromJson reads those keys back, bounding
 * every value it accepts.
 */
package app.orderhistory

import org.json.JSONObject

data class DestinationValidation(
    val status: String = "unverified",
    val reason: String = "not_checked",
    val inputAddress: String = "",
    val matchedAddress: String = "",
    val searchLocality: String = "",
    val matchedLocality: String = "",
    val contextSource: String = "",
    val candidateCount: Int = 0
) {
    fun toJson(): JSONObject = JSONObject()
        .put("version", 2)
        .put("status", status)
        .put("reason", reason)
        .put("input_address", inputAddress)
        .put("matched_address", matchedAddress)
        .put("search_locality", searchLocality)
        .put("matched_locality", matchedLocality)
        .put("context_source", contextSource)
        .put("candidate_count", candidateCount)

    companion object {
        fun fromJson(json: JSONObject?): DestinationValidation {
            if (json == null) return DestinationValidation()
            // Status is matched case-sensitively against four values, so a missing field or
            // "ACCEPTED" falls back to "unverified".
            val status = readString(json, "status", 20)
                .takeIf { it in listOf("accepted", "rejected", "ambiguous", "unverified") }
                ?: "unverified"
            // The version key is not read here. Counts outside 0..1000 are clamped, so -3 becomes
            // 0 and 5000 becomes 1000.
            return DestinationValidation(
                status = status,
                reason = readString(json, "reason", 80),
                inputAddress = readString(json, "input_address", 500),
                matchedAddress = readString(json, "matched_address", 500),
                searchLocality = readString(json, "search_locality", 160),
                matchedLocality = readString(json, "matched_locality", 160),
                contextSource = readString(json, "context_source", 80),
                candidateCount = json.optInt("candidate_count", 0).coerceIn(0, 1000)
            )
        }

        // A value that is missing or is not a String, such as a number, yields an empty string.
        // Longer text is cut to maxLength characters.
        fun readString(json: JSONObject, key: String, maxLength: Int): String =
            (json.opt(key) as? String ?: "").take(maxLength)
    }
}
