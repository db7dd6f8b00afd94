package app.persistence

/**
 * One metadata entry of a stored event: its [name] and [value].
 */
class EventMetadata(@JvmField val name: String, @JvmField val value: String)
