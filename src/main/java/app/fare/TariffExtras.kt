package app.fare

/** Цены дополнительных опций тарифа. */
data class TariffExtras(
    val animalPrice: Double = 0.0,
    val skisPrice: Double = 0.0,
    val snowboardPrice: Double = 0.0,
    val bicyclePrice: Double = 0.0,
    val childSeatPrice: Double = 0.0,
    val boosterPrice: Double = 0.0,
    val cradlePrice: Double = 0.0,
    val strollerPrice: Double = 0.0,
    val luggagePrice: Double = 0.0,
    val extraPassengerPrice: Double = 0.0,
)
