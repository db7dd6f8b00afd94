package app.fare

/** Тариф с параметрами расчёта стоимости */
data class Tariff(
    val tariffClass: String,
    val displayName: String,
    val oncePrice: Double,
    val perKm: Double,
    val perMin: Double,
    val freeWaitingMin: Int,
    val paidWaitingPerMin: Double,
    val includedMinutes: Double = 3.0,
    val includedKm: Double = 1.0,
    val minPrice: Double = 0.0,
    val petPrice: Double = 0.0,
    val extras: TariffExtras = TariffExtras(),
)
