package collections

/**
 * List helpers under the names the app's callers use.
 */
object CollectionHelpers {
    /** The first element, or null for an empty list. */
    @JvmStatic
    fun elementOrNull(list: List<*>): Any? = list.firstOrNull()
}
