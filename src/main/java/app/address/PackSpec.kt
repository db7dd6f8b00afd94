package app.address

/**
 * bounds has no fixed length, and geocoder and ambiguousStreetFilter may be null.
 */
internal data class PackSpec(
    val id: String,
    val version: String,
    val countryCode: String,
    val bounds: List<Double>,
    val settlementNames: List<String>,
    val tariffCities: List<String>,
    val ambiguousStreetFilter: StreetFilter?,
    val geocoder: Artifact?,
    val roadSegments: List<Artifact>,
    val neighborPackIds: List<String>,
    val osmUpdatedAt: String,
    val settlementCount: Int,
    val streetCount: Int,
    val houseCount: Int,
)
