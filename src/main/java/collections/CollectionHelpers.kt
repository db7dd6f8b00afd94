package collections

/**
 * List helpers: a list's first element or null.
 */
object CollectionHelpers {
    /** The first element, or null for an empty list. */
    @JvmStatic
    fun elementOrNull(list: List<*>): Any? = list.firstOrNull()
}
