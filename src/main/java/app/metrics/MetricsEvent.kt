/*
 * Holds a named event with string data and a creation time. Equality and hashing use only the name
 * and the data, so two events that differ only in timestamp compare equal and hash the same.
 */
package app.metrics

class MetricsEvent(
    val eventName: String,
    val eventData: Map<String, String>,
    val timestamp: Long = System.currentTimeMillis()
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MetricsEvent) return false
        if (eventName != other.eventName) return false
        if (eventData != other.eventData) return false
        return true
    }

    override fun hashCode(): Int {
        var result = eventName.hashCode()
        result = 31 * result + eventData.hashCode()
        return result
    }
}
