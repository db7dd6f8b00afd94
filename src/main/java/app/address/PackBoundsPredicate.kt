package app.address

internal class PackBoundsPredicate(
    private val latitude: Double,
    private val longitude: Double,
) : (PackSpec) -> Boolean {
    /**
     * Bounds are [minLon, minLat, maxLon, maxLat], as AddressPacks reads them, inclusive; any
     * other length matches nothing.
     */
    override fun invoke(pack: PackSpec): Boolean = pack.bounds.size == 4 &&
            longitude >= pack.bounds[0] &&
            latitude >= pack.bounds[1] &&
            longitude <= pack.bounds[2] &&
            latitude <= pack.bounds[3]
}
