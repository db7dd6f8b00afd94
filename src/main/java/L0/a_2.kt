package L0

/**
 * A listener on a constraint tracker.
 */
interface a_2
