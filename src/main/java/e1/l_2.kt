package e1

/**
 * The event uploader: [c] and [i] are the event store it reads from and records drops in.
 */
class l_2(@JvmField val c: Any, @JvmField val i: Any)
