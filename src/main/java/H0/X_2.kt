package H0

/**
 * A running work item; [r] is its result future.
 */
class X_2(@JvmField val r: R0.k)
