package P0

/**
 * The id of one generation of a work item.
 */
data class k(val workSpecId: String, val generation: Int)
