package o0

/**
 * Fragment state changes; [d_2] is one change to apply.
 */
class a0_2 {
    class d_2(@JvmField val fragmentWho: String, @JvmField val state: Int)
}
