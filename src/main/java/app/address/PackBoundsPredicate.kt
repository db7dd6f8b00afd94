package app.address

internal class PackBoundsPredicate(
    private val latitude: Double,
    private val longitude: Double,
) : (PackSpec) -> Boolean {
    /**
     * Bounds are [minLat, minLon, maxLat, maxLon], inclusive; any other length matches nothing.
     */
    override fun invoke(pack: PackSpec): Boolean = pack.bounds.size == 4 &&
            latitude >= pack.bounds[0] &&
            longitude >= pack.bounds[1] &&
            latitude <= pack.bounds[2] &&
            longitude <= pack.bounds[3]
}
