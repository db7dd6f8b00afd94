package accessibility.screen

/** Resolved city/tariff context of an order. */
data class OrderCityContext(
    val confirmedSettlement: String,
    val confirmedTariffCity: String,
    val cardLocality: String,
    val effectiveSettlement: String,
    val effectiveTariffCity: String,
    val source: String,
    val conflictReason: String = "",
)
