package app.webview

/** A route's totals as the route JSON gives them: metres and seconds. */
data class RouteMetrics(
    val distanceMeters: Double,
    val durationSec: Double,
    val durationInTrafficSec: Double,
)
