package app.fragment

/**
 * Fragment state changes; [Change] is one change to apply.
 */
class FragmentStateChanges {
    class Change(@JvmField val fragmentWho: String, @JvmField val state: Int)
}
