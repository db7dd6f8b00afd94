package H0

/**
 * The token of one started work item.
 */
class y_2(@JvmField val id: P0.k)
