package R0

/**
 * A future set once: [a] holds its value, or an [a_2] once cancelled.
 */
open class k {
    @JvmField @Volatile var a: Any? = null

    /** Sets [value] unless the future is already done; returns whether it did. */
    fun k(value: Any?): Boolean = synchronized(this) {
        if (a != null) return false
        a = value
        true
    }

    /** Completes with [value] (the value another future gave). */
    fun m(value: Any?) = k(value)

    fun cancel(mayInterrupt: Boolean) = k(a_2(mayInterrupt))
}
