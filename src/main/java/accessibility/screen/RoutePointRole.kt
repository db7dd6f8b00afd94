package accessibility.screen

/** Where a point stands in the route: its start, a stop on the way, or its end. */
enum class RoutePointRole { ORIGIN, WAYPOINT, DESTINATION }
