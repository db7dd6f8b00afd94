package app.webview

/**
 * A route found by the web router: driving distance in km, time in minutes without traffic, and
 * time in minutes with traffic.
 */
data class YandexRouteResult(
    val distanceKm: Double,
    val durationMin: Double,
    val durationInTrafficMin: Double,
)
