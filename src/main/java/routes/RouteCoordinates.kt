package routes

/** The end points of a route page's rtext parameter: pickup (from) and destination (to). */
data class RouteCoordinates(val fromLat: Double, val fromLon: Double, val toLat: Double, val toLon: Double)
