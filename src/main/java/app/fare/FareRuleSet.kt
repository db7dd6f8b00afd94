package app.fare

/**
 * How a fare is put together. BASE_SURGE_FIXED_EXTRAS multiplies base and extras by the surge and
 * then adds the fixed fee; LEGACY multiplies the base alone and adds the extras after.
 */
enum class FareRuleSet(val id: String) {
    BASE_SURGE_FIXED_EXTRAS("base_surge_fixed_extras"),
    LEGACY("legacy");

    /** The id recorded with each calculated price. */
    fun code(): String = id
}
