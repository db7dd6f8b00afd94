package f1

import app.context.BackendContext

/**
 * A stored event: its row id [b], the context [c] it goes to, and the event [a] itself.
 */
abstract class l_2 {
    abstract fun b(): Long
    abstract fun c(): BackendContext
    abstract fun a(): Event

    /** An event's transport name, times, payload and metadata; [i] starts a copy to change. */
    class Event(
        val transportName: String,
        val eventMillis: Long,
        val uptimeMillis: Long,
        val payload: ByteArray,
        val metadata: Map<String, String>,
    ) {
        fun i() = Builder(this)

        /** Copies an event, adding metadata entries with [a]; [c] builds the copy. */
        class Builder(private val from: Event) {
            private val metadata = LinkedHashMap(from.metadata)

            fun a(name: String, value: String) = apply { metadata[name] = value }

            fun c() = Event(from.transportName, from.eventMillis, from.uptimeMillis, from.payload, metadata)
        }
    }
}
