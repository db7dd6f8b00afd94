package fontload

/** The emoji font loader that its queueing step runs. */
typealias LoaderTask = emoji.FontRequestLoader
