/*
 * Holds the outcome of a check, with optional radius and distance, and serializes it to a
 * version-1 JSON object.
 */
package accessibility.screen

import org.json.JSONObject

data class Decision(
    val status: String,
    val reason: String,
    val radiusKm: Double? = null,
    val distanceKm: Double? = null,
    val gpsAgeSec: Long = -1,
    val gpsAccuracyM: Double = -1.0
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
            .put("version", 1)
            .put("status", status)
            .put("reason", reason)
            .put("gps_age_sec", gpsAgeSec)
            .put("gps_accuracy_m", gpsAccuracyM)
        // A null radius or distance leaves its key out entirely, while the gps fields are always
        // written, even at their -1 defaults.
        radiusKm?.let { json.put("radius_km", it) }
        distanceKm?.let { json.put("distance_km", it) }
        return json
    }
}
