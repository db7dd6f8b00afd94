package app.pricing

/** Distances on the Earth's surface. */
object GeoMath {
    /** Great-circle distance between two points in km. */
    @JvmStatic
    fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double = CityRegistry.haversineKm(lat1, lon1, lat2, lon2)
}
