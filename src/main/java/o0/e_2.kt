package o0

/**
 * Applies fragment state changes; [a] applies one.
 */
fun interface e_2 {
    fun a(change: a0_2.d_2)
}
