package G

/**
 * Tag keys a view-batch step uses: under [p] each view gets the time, under [q] the tag is cleared;
 * -1 turns a step off.
 */
class H_2(@JvmField val p: Int, @JvmField val q: Int)
