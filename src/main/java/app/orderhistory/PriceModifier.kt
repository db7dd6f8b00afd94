/*
 * Closed set of order price adjustments, where each case overrides toString to give a short
 * display label.
 */
package app.orderhistory

sealed class PriceModifier {
    data class Multiplier(val multiplier: Double) : PriceModifier() {
        override fun toString(): String = "x$multiplier"
    }
    data class FixedSurcharge(val amount: Int) : PriceModifier() {
        override fun toString(): String = "+$amount ₽"
    }
    /**
     * The label puts the multiplier first, so bonus 100 and multiplier 1.5 give "x1.5 +100 ₽".
     */
    data class MultiplierWithBonus(val bonus: Int, val multiplier: Double) : PriceModifier() {
        override fun toString(): String = "x$multiplier +$bonus ₽"
    }
}
