/*
 * Pins the arithmetic of FareCalculator.calculateFare on three tariffs loaded into its shared
 * tariff map. The fare is the base plus billed kilometres and minutes, then extras are added, the
 * sum is multiplied by surge, and a fixed fee goes on top. The tests also cover a minimum price,
 * an intercity charge, tariff lookup, rejected surge and fee values, and the per-km and per-hour
 * rates.
 */
package app.fare

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

class FareCalculatorTest {

    @Before
    fun loadCityTariffs() {
        // reset clears the shared calculator state before the map is refilled, so values from
        // other tests do not carry over.
        FareCalculator.reset()
        FareCalculator.defaultTariff = "econom"
        FareCalculator.tariffs["econom"] = Tariff(
            "econom", "Эконом", 100.0, 10.0, 5.0, 2, 6.0,
            extras = TariffExtras(animalPrice = 30.0, childSeatPrice = 50.0, skisPrice = 0.0),
        )
        FareCalculator.tariffs["comfort"] = Tariff("comfort", "Комфорт", 100.0, 10.0, 5.0, 2, 6.0, minPrice = 600.0, petPrice = 70.0)
        FareCalculator.tariffs["child_tariff"] = Tariff("child_tariff", "Детский", 100.0, 10.0, 5.0, 2, 6.0, extras = TariffExtras(childSeatPrice = 50.0))
    }

    /**
     * Distance is fixed at 12 km and duration at 13 min; the run of false arguments are options
     * that these tests never turn on.
     */
    private fun fare(
        tariff: String?, surge: Double = 1.5, fee: Int = 40, child: Boolean = false, animal: Boolean = false,
        skis: Boolean = false, intercity: Double = 0.0, symbol: String? = null, pickupKm: Double = 0.0, pickupMin: Int = 0,
    ) = FareCalculator.calculateFare(
        tariff, 12.0, 13.0, fee, surge, child, animal, false, skis, false, false, false, false, false, false,
        symbol, pickupKm, pickupMin, intercity, 0.0,
    )

    @Test
    fun extrasJoinTheBaseUnderSurgeThenTheFixedFeeIsAdded() {
        // 100 + 11 billed km × 10 + 10 billed min × 5 = 260; seat 50 + animal 30; (340) × 1.5 + 40.
        val price = fare("econom", child = true, animal = true, skis = true)!!
        assertEquals(550.0, price.finalPrice, 1e-9)
        // The extras total is 80 = seat 50 + animal 30; skis add their price of 0.0.
        assertEquals(80.0, price.extras, 1e-9)
        assertEquals("₽", price.currencySymbol)
        assertEquals(FareRuleSet.BASE_SURGE_FIXED_EXTRAS.id, price.fareRulesId)
    }

    @Test
    fun minimumPriceAndIntercityCharge() {
        // The tariff's pet price wins over the extras price: (260 + 70) × 1.0 + 0 = 330, below the 600 minimum.
        val low = fare("comfort", surge = 1.0, fee = 0, animal = true)!!
        assertEquals(600.0, low.finalPrice, 1e-9)
        // The adjustment is the gap that is filled: 600 − 330 = 270.
        assertEquals(270.0, low.minimumAdjustment, 1e-9)
        // The intercity charge bills the full 12 km: 12 × 10 × 5 = 600 on top of 330.
        assertEquals(930.0, fare("comfort", surge = 1.0, fee = 0, animal = true, intercity = 5.0)!!.finalPrice, 1e-9)
    }

    @Test
    fun tariffChoiceAndRejectedInputs() {
        // A blank name takes the default tariff; the child tariff adds no seat price.
        assertEquals(fare("econom")!!.finalPrice, fare(" ")!!.finalPrice, 1e-9)
        // 430 is 260 × 1.5 + 40, the same as a fare with no options, so the seat price in this
        // tariff's extras is not charged.
        assertEquals(430.0, fare("child_tariff", child = true)!!.finalPrice, 1e-9)
        assertNull(fare("business"))
        // An unknown tariff, a surge below 1.0 and a negative fee each make the result null rather
        // than a price.
        assertNull(fare("econom", surge = 0.9))
        assertNull(fare("econom", fee = -1))
    }

    @Test
    fun verdictRatesCountThePickup() {
        // 260 × 1.5 + 40 = 430 over 12 + 2 km and 13 + 7 min: the rates the driver's thresholds judge.
        val price = fare("econom", pickupKm = 2.0, pickupMin = 7)!!
        assertEquals(430.0 / 14.0, price.pricePerKm, 1e-9)
        // 1290 per hour is 430 over 20 minutes, multiplied by 60.
        assertEquals(1290.0, price.pricePerHour, 1e-9)
        // A copy with zero duration reports a per-km rate of 0, so that rate is derived from the
        // object's fields and guarded on duration.
        assertEquals(0.0, price.copy(durationMin = 0.0).pricePerKm, 1e-9)
    }
}
