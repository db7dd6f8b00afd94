/*
 * Bundles normalized A, B and optional waypoint strings, coordinates defaulting to 0.0, a
 * confidence value, string labels and a destination validation defaulting to a fresh instance.
 */
package app.webview

import app.orderhistory.DestinationValidation

data class GatewayRoutePointsResult(
    val normalizedA: String,
    val normalizedB: String,
    val normalizedWaypoint: String = "",
    val aLat: Double = 0.0,
    val aLon: Double = 0.0,
    val bLat: Double = 0.0,
    val bLon: Double = 0.0,
    val confidence: Double,
    val level: String,
    val mode: String,
    val source: String,
    val reason: String,
    val diagnostics: String = "",
    val destinationValidation: DestinationValidation = DestinationValidation(),
)
