package app.context

/**
 * A transport context, where events go: a backend ([backendName]), the [priority] and the backend's
 * [extras]; the scheduler sends events with it.
 */
class BackendContext(private val backendName: String, private val extras: ByteArray?, private val priority: EventPriority) {
    fun backendName(): String? = backendName

    fun extras(): ByteArray? = extras

    fun priority(): EventPriority = priority

    /** Builds a [BackendContext] from [backendName], [extras] and the priority that setPriority sets. */
    class Builder {
        @JvmField var backendName: String? = null
        @JvmField var extras: ByteArray? = null
        private var priority = EventPriority.DEFAULT

        fun setPriority(priority: EventPriority) {
            this.priority = priority
        }

        fun build(): BackendContext = BackendContext(backendName ?: throw IllegalStateException("Missing required properties: backendName"), extras, priority)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
