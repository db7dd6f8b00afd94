package app.fare

import kotlin.random.Random

class FareJitter(private val random: Random = Random.Default) {
    private var fingerprint: String? = null
    private var offset: Int = 0

    @Synchronized
    fun applyJitter(valueInKopecks: Int, fingerprint: String): Double {
        // Zero or negative amounts return 0.0 and leave the stored fingerprint unchanged.
        if (valueInKopecks <= 0) return 0.0
        // A new fingerprint picks a new offset of 100..300 hundredths of a percent, in either direction
        if (this.fingerprint != fingerprint) {
            this.fingerprint = fingerprint
            offset = random.nextInt(100, 301).let { if (random.nextBoolean()) it else -it }
        }
        // An offset of 150 gives a factor of 1.015, so 10000 kopecks becomes 10150 before rounding.
        val jitterFactor = 10000.0
        return Math.round(valueInKopecks * (1.0 + offset / jitterFactor)).toDouble()
    }
}
