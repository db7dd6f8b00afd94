package u3

/** Rounding helper: rounds an amount to the nearest whole unit, halves away from zero. */
object b_2 {
    @JvmStatic
    fun a(value: Double): Double = Math.round(value).toDouble()
}
