package fontload

/** The emoji font loader under the name its queueing step uses. */
typealias LoaderTask = emoji.FontRequestLoader
