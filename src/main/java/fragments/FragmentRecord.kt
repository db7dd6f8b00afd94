package fragments

/**
 * A fragment's lifecycle observers.
 */
class FragmentRecord {
    @JvmField val observers = ArrayList<Any>()
}
