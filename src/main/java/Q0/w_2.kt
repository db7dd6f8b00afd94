package Q0

/**
 * A step that fills a future from [d] unless its own future [a] was cancelled.
 */
class w_2(@JvmField val a: R0.k, @JvmField val d: Supplier) {
    fun interface Supplier {
        fun a(): Any?
    }
}
