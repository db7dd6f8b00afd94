package f1

/**
 * One metadata entry of a stored event: name [a], value [b].
 */
class o_2(@JvmField val a: String, @JvmField val b: String)
