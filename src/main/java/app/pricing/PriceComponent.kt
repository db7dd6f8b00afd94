package app.pricing

/** One part of a price, such as an extra's charge. */
data class PriceComponent(val amount: Double)
