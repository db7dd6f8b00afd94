package app.metrics

/**
 * What the event store reports about itself on upload: the counting window, the dropped events per
 * log source (source name to reason and count), storage use, and the app's namespace.
 */
class ClientMetrics(
    val timeWindow: Any?,
    val sourceMetrics: List<Pair<String, List<Pair<DropReason, Long>>>>,
    val storageMetrics: Any?,
    val appNamespace: String,
)
