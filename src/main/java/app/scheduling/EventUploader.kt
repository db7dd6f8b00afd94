package app.scheduling

/**
 * The event uploader: [eventStore] is the event store it reads from, [metricsStore] the one it
 * records drops in.
 */
class EventUploader(@JvmField val eventStore: Any, @JvmField val metricsStore: Any)
