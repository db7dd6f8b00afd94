package R0

/**
 * The state of a cancelled [k] future; [interrupt] tells whether its thread was interrupted.
 */
class a_2(@JvmField val interrupt: Boolean)
