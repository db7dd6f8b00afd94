package I0

/**
 * Hands a stop request to its launcher [b] (an H0.M_2).
 */
class d_2(@JvmField val b: Any)
