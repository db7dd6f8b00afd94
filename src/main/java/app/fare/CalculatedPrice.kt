/*
 * Records one computed trip price with its tariff, component amounts and optional route figures;
 * per-hour and per-km rates spread the final price over trip plus pickup and fall back to zero
 * when route data is missing.
 */
package app.fare

/** Результат расчёта стоимости поездки */
data class CalculatedPrice(
    val tariff: Tariff,
    val basePrice: Double,
    val bonus: Int,
    val multiplier: Double,
    val extras: Double,
    val finalPrice: Double,
    val currencySymbol: String = "₽",
    val distanceKm: Double = 0.0,
    val durationMin: Double = 0.0,
    val pickupDistKm: Double = 0.0,
    val pickupDurMin: Int = 0,
    val intercitySurcharge: Double = 0.0,
    val zoneSurcharge: Double = 0.0,
    val paidPickupSurcharge: Double = 0.0,
    val priceSource: String = "",
    val fareRulesId: String = FareRuleSet.BASE_SURGE_FIXED_EXTRAS.id,
    val minimumAdjustment: Double = 0.0,
    val roundingAdjustment: Double = 0.0,
) {
    val hasRouteData: Boolean get() = distanceKm > 0 && durationMin > 0
    val pricePerHour: Double get() {
        val totalMin = durationMin + pickupDurMin
        // Example: a final price of 600 over 20 trip plus 10 pickup minutes gives 600 / 0.5 =
        // 1200.
        return if (hasRouteData && totalMin > 0) finalPrice / (totalMin / 60.0) else 0.0
    }
    val pricePerKm: Double get() {
        val totalKm = distanceKm + pickupDistKm
        return if (hasRouteData && totalKm > 0) finalPrice / totalKm else 0.0
    }
}
