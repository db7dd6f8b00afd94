package app.history.ui

/** Фактические данные поездки. */
data class TripFact(
    val actualPrice: Int,
    val pointB: String,
    val actualDurationMin: Double? = null,
    val paymentMethod: String = "",
)
