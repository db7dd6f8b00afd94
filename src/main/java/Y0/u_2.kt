package Y0

import app.context.EventPriority

/**
 * Where events go: a backend [b] (its name), the [d] priority and the backend's [c] extras.
 */
class u_2(private val backendName: String, private val extras: ByteArray?, private val priority: EventPriority) {
    fun b(): String? = backendName

    fun c(): ByteArray? = extras

    fun d(): EventPriority = priority

    /** Builds a [u_2]: [a] is the backend name, [b] the extras, b(priority) sets the priority. */
    class Builder {
        @JvmField var a: String? = null
        @JvmField var b: ByteArray? = null
        private var priority = EventPriority.DEFAULT

        fun b(priority: EventPriority) {
            this.priority = priority
        }

        fun a(): u_2 = u_2(a ?: throw IllegalStateException("Missing required properties: backendName"), b, priority)
    }

    companion object {
        @JvmStatic
        fun a() = Builder()
    }
}
