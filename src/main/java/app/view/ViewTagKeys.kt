package app.view

/**
 * Tag keys a view-batch step uses: under [timeKey] each view gets the time, under [clearKey] the tag
 * is cleared; -1 turns a step off.
 */
class ViewTagKeys(@JvmField val timeKey: Int, @JvmField val clearKey: Int)
