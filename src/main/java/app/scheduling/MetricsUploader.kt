package app.scheduling

/**
 * Uploads the client metrics kept in [eventStore].
 */
class MetricsUploader(val eventStore: Any)
