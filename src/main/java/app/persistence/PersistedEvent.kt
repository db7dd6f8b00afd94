package app.persistence

import app.context.BackendContext

/**
 * A stored event: its row [id], the [context] it goes to, and the [event] itself.
 */
abstract class PersistedEvent {
    abstract fun id(): Long
    abstract fun context(): BackendContext
    abstract fun event(): Event

    /** An event's transport name, times, payload and metadata; [toBuilder] starts a copy to change. */
    class Event(
        val transportName: String,
        val eventMillis: Long,
        val uptimeMillis: Long,
        val payload: ByteArray,
        val metadata: Map<String, String>,
    ) {
        fun toBuilder() = Builder(this)

        /** Copies an event, adding metadata entries with [addMetadata]; [build] builds the copy. */
        class Builder(private val from: Event) {
            private val metadata = LinkedHashMap(from.metadata)

            fun addMetadata(name: String, value: String) = apply { metadata[name] = value }

            fun build() = Event(from.transportName, from.eventMillis, from.uptimeMillis, from.payload, metadata)
        }
    }
}
