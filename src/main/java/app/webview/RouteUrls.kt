package app.webview

import android.net.Uri

/** The first and last points of a route page URL's rtext, latitude first. */
data class RouteUrlPoints(
    val coordLatA: Double,
    val coordLonA: Double,
    val coordLatB: Double,
    val coordLonB: Double,
)

/** The decoded rtext parameter of a route page URL ("A~B~C"), or null when it has none. */
private fun String.routeText(): String? = runCatching { Uri.parse(this).getQueryParameter("rtext") }.getOrNull()

/**
 * Whether [other] is the same route page as this URL: both carry the same route points (rtext),
 * whatever host answered them.
 */
fun String.urlMatches(other: String): Boolean {
    val text = routeText() ?: return false
    return text == other.routeText()
}

/**
 * The end points of a route page URL whose rtext points are coordinates ("55.75,37.61~55.79,37.53");
 * null when fewer than two points are coordinates.
 */
fun String.parseRouteUrl(): RouteUrlPoints? {
    val points = routeText()?.split('~')?.mapNotNull { point ->
        val parts = point.split(',').map { it.trim().toDoubleOrNull() }
        if (parts.size == 2 && parts[0] != null && parts[1] != null) parts[0]!! to parts[1]!! else null
    } ?: return null
    if (points.size < 2) return null
    return RouteUrlPoints(points.first().first, points.first().second, points.last().first, points.last().second)
}
