/*
 * Computes a ride fare from a tariff looked up by name in a shared in-memory map, using trip
 * distance and time, surge, a fixed fee and the selected extras. The result is a price breakdown,
 * or null when any input or tariff value is invalid. calculateFare checks its inputs and resolves
 * the tariff name. It then builds a base price from billable distance and time, adds the extras,
 * and applies surge, the fixed fee, surcharges and the tariff minimum. The tariff map, city and
 * source fields are mutable shared state, and only currentCity is volatile.
 */
package app.fare

import kotlin.math.ceil
import kotlin.math.max

internal object FareCalculator {
    @JvmField
    val tariffs = LinkedHashMap<String, Tariff>()

    @JvmField
    @Volatile
    var currentCity: String? = null

    @JvmField
    var sourceName: String = "unknown"

    @JvmField
    var lastUpdated: Long = 0L

    /**
     * Used by calculateFare when the requested tariff name is null or blank.
     */
    @JvmField
    var defaultTariff = "econom"

    /**
     * Clears the loaded tariff data but leaves defaultTariff as it was.
     */
    fun reset() {
        tariffs.clear()
        currentCity = null
        sourceName = "unknown"
        lastUpdated = 0L
    }

    fun isCurrentCity(city: String): Boolean {
        // A null currentCity or an empty tariff map gives false, even when the names match.
        return city.isNotBlank() && currentCity?.equals(city, ignoreCase = true) == true && tariffs.isNotEmpty()
    }

    /**
     * Looks up the exact key, so case matters here, unlike the city check.
     */
    fun findTariff(name: String?): Tariff? = name?.let { tariffs[it] }

    fun calculateFare(
        tariffName: String?,
        distanceKm: Double,
        timeMin: Double,
        fixedFee: Int,
        surge: Double,
        hasChildSeat: Boolean,
        hasAnimal: Boolean,
        hasBooster: Boolean,
        hasSkis: Boolean,
        hasSnowboard: Boolean,
        hasBicycle: Boolean,
        hasCradle: Boolean,
        hasStroller: Boolean,
        hasLuggage: Boolean,
        hasExtraPassenger: Boolean,
        symbol: String?,
        pickupDist: Double,
        pickupTime: Int,
        intercityCoef: Double,
        ambBonus: Double
    ): CalculatedPrice? {
        // Zero or negative intercityCoef and ambBonus pass this check; they simply add nothing
        // later.
        if (!distanceKm.isFinite() || distanceKm < 0 || !timeMin.isFinite() || timeMin < 0 ||
            !surge.isFinite() || surge < 1.0 || fixedFee < 0 ||
            !intercityCoef.isFinite() || !ambBonus.isFinite()
        ) return null

        // A null or blank name falls back to defaultTariff, while "child_tariff" is kept as it is.
        val effectiveName = when {
            tariffName == "child_tariff" -> "child_tariff"
            tariffName.isNullOrBlank() -> defaultTariff
            else -> tariffName
        }
        val tariff = findTariff(effectiveName) ?: return null
        val ruleSet = FareRuleSet.BASE_SURGE_FIXED_EXTRAS

        val tariffValues = listOf(tariff.oncePrice, tariff.perKm, tariff.perMin, tariff.includedKm, tariff.includedMinutes, tariff.minPrice)
        // A single negative or non-finite tariff value rejects the whole calculation.
        if (tariffValues.any { !it.isFinite() || it < 0 }) return null

        // With 12 km driven and 5 km included, 7 km are billed; a trip shorter than the included
        // distance bills 0.
        val billedKm = max(0.0, distanceKm - tariff.includedKm)
        val billedMin = max(0.0, timeMin - tariff.includedMinutes)
        val basePrice = tariff.oncePrice + billedKm * tariff.perKm + billedMin * tariff.perMin

        val extras = tariff.extras
        // The child tariff counts as a child seat but charges no seat price, as the next statement
        // shows.
        val useChild = tariffName == "child_tariff" || (hasChildSeat && extras.childSeatPrice > 0)
        val useAnimal = hasAnimal && (tariff.petPrice > 0 || extras.animalPrice > 0)

        // A positive petPrice on the tariff takes precedence over the extras' animalPrice.
        var totalExtras = (if (useChild) (if (tariffName != "child_tariff") extras.childSeatPrice else 0.0) else 0.0) +
            (if (useAnimal) (if (tariff.petPrice > 0) tariff.petPrice else extras.animalPrice) else 0.0)
        // Options whose price is zero or negative add nothing.
        if (hasBooster) totalExtras += extras.boosterPrice.takeIf { it > 0 } ?: 0.0
        if (hasSkis) totalExtras += extras.skisPrice.takeIf { it > 0 } ?: 0.0
        if (hasSnowboard) totalExtras += extras.snowboardPrice.takeIf { it > 0 } ?: 0.0
        if (hasBicycle) totalExtras += extras.bicyclePrice.takeIf { it > 0 } ?: 0.0
        if (hasCradle) totalExtras += extras.cradlePrice.takeIf { it > 0 } ?: 0.0
        if (hasStroller) totalExtras += extras.strollerPrice.takeIf { it > 0 } ?: 0.0
        if (hasLuggage) totalExtras += extras.luggagePrice.takeIf { it > 0 } ?: 0.0
        if (hasExtraPassenger) totalExtras += extras.extraPassengerPrice.takeIf { it > 0 } ?: 0.0

        if (!totalExtras.isFinite() || totalExtras < 0) return null

        val total: Double = when (ruleSet) {
            // A base of 400, extras of 50, surge 1.2 and a fee of 30 give 570.
            FareRuleSet.BASE_SURGE_FIXED_EXTRAS -> (basePrice + totalExtras) * surge + fixedFee
            FareRuleSet.LEGACY -> basePrice * surge + fixedFee + totalExtras
        }
        // Charged on the full distance, not the billed distance, and never on the "intercity"
        // tariff itself.
        val intercityCharge: Double = if (intercityCoef > 0 && effectiveName != "intercity") distanceKm * tariff.perKm * intercityCoef else 0.0
        val pickupCost: Double = 0.0
        // Because surge was checked to be at least 1.0, this applies only when there is no surge
        // and no fixed fee.
        val ambulanceBonusLog: Double = if (ambBonus > 0 && fixedFee <= 0 && surge <= 1.0) ambBonus else 0.0
        val withSurcharges = total + intercityCharge + pickupCost + ambulanceBonusLog

        // The base rule set compares the rounded-up fare with the minimum price; legacy scales the minimum by surge
        val roundedTotal = if (ruleSet == FareRuleSet.BASE_SURGE_FIXED_EXTRAS) ceil(total) else withSurcharges
        val minPrice = if (ruleSet == FareRuleSet.LEGACY) tariff.minPrice * surge else tariff.minPrice
        // With a minimum of 500 and a total of 459.2, the rounded total is 460 and the gap is 40.
        // The base rule set reports no gap when its surcharges already lift the fare to the minimum.
        val minPriceGap = if (ruleSet == FareRuleSet.BASE_SURGE_FIXED_EXTRAS && withSurcharges >= minPrice) 0.0 else max(0.0, minPrice - roundedTotal)

        val finalPrice = when (ruleSet) {
            // A surcharged fare of 459.2 against a minimum of 500 becomes 500; a fare above the
            // minimum stays unrounded.
            FareRuleSet.BASE_SURGE_FIXED_EXTRAS -> max(withSurcharges, minPrice)
            FareRuleSet.LEGACY -> max(roundedTotal, minPrice) + intercityCharge + pickupCost + ambulanceBonusLog
        }

        // An overflow to infinity here yields null rather than a price.
        if (finalPrice.isFinite()) {
            // The base rule set's fare is rounded up only on its way to the minimum.
            val roundingDelta = if (ruleSet == FareRuleSet.BASE_SURGE_FIXED_EXTRAS && withSurcharges < minPrice) roundedTotal - total else 0.0
            // The arguments are positional, so their order must match the CalculatedPrice
            // constructor. A null symbol defaults to the ruble sign.
            return CalculatedPrice(
                tariff,
                basePrice,
                fixedFee,
                surge,
                totalExtras,
                finalPrice,
                symbol ?: "₽",
                distanceKm,
                timeMin,
                pickupDist,
                pickupTime,
                intercityCharge,
                pickupCost,
                ambulanceBonusLog,
                "formula",
                ruleSet.code(),
                minPriceGap,
                roundingDelta
            )
        }

        return null
    }

}
