package N0

/**
 * A constraint tracker; [e] is its current state.
 */
class g_2(@JvmField var e: Any?)
