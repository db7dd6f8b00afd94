/*
 * Stores a city's fare tariff as a flat Room row so it can be read back from the cache. fromTariff
 * builds a row from a Tariff, copies its nested extras into separate columns and stamps it with a
 * time supplied by the caller.
 */
package app.orderhistory

import androidx.room.Entity
import app.fare.Tariff

/**
 * The key is the pair of city and tariff class, so each tariff class may be stored once per city.
 * Every column is a plain String, Int, Double or Long that Room can store directly.
 */
@Entity(tableName = "cached_tariffs", primaryKeys = ["city", "tariffClass"])
data class CachedTariff(
    val city: String,
    val tariffClass: String,
    val displayName: String,
    val oncePrice: Double,
    val perKm: Double,
    val perMin: Double,
    val freeWaitingMin: Int,
    val paidWaitingPerMin: Double,
    val includedMinutes: Double,
    val includedKm: Double,
    val minPrice: Double,
    val petPrice: Double,
    val animalPrice: Double,
    val skisPrice: Double,
    val snowboardPrice: Double,
    val bicyclePrice: Double,
    val childSeatPrice: Double,
    val boosterPrice: Double,
    val cradlePrice: Double,
    val strollerPrice: Double,
    val luggagePrice: Double,
    val extraPassengerPrice: Double,
    val updatedAt: Long
) {
    companion object {
        /**
         * Every field is copied one to one. petPrice comes from the tariff itself, while the other
         * add-on prices come from its extras. updatedAt is taken from the argument, not from the
         * tariff.
         */
        fun fromTariff(city: String, tariff: Tariff, updatedAt: Long): CachedTariff =
            CachedTariff(
                city = city,
                tariffClass = tariff.tariffClass,
                displayName = tariff.displayName,
                oncePrice = tariff.oncePrice,
                perKm = tariff.perKm,
                perMin = tariff.perMin,
                freeWaitingMin = tariff.freeWaitingMin,
                paidWaitingPerMin = tariff.paidWaitingPerMin,
                includedMinutes = tariff.includedMinutes,
                includedKm = tariff.includedKm,
                minPrice = tariff.minPrice,
                petPrice = tariff.petPrice,
                animalPrice = tariff.extras.animalPrice,
                skisPrice = tariff.extras.skisPrice,
                snowboardPrice = tariff.extras.snowboardPrice,
                bicyclePrice = tariff.extras.bicyclePrice,
                childSeatPrice = tariff.extras.childSeatPrice,
                boosterPrice = tariff.extras.boosterPrice,
                cradlePrice = tariff.extras.cradlePrice,
                strollerPrice = tariff.extras.strollerPrice,
                luggagePrice = tariff.extras.luggagePrice,
                extraPassengerPrice = tariff.extras.extraPassengerPrice,
                updatedAt = updatedAt
            )
    }
}
