package app.json

import android.util.JsonWriter
import app.encoding.EncodingException
import java.io.Writer

/**
 * Writes values as JSON to [writer]: strings, numbers, booleans, lists and maps directly, other
 * objects through their encoders.
 */
class JsonWriterContext(
    val writer: Writer,
    private val objectEncoders: Map<Class<*>, ObjectEncoder>,
    private val valueEncoders: Map<Class<*>, (Any) -> String>,
    private val fallbackEncoder: ObjectEncoder,
    private val ignoreNulls: Boolean,
) {
    private val json = JsonWriter(writer)

    /** Writes [value]. */
    fun add(value: Any?): JsonWriterContext {
        when (value) {
            null -> json.nullValue()
            is String -> json.value(value)
            is Boolean -> json.value(value)
            is Number -> json.value(value)
            is ByteArray -> json.value(android.util.Base64.encodeToString(value, android.util.Base64.NO_WRAP))
            is Iterable<*> -> {
                json.beginArray()
                value.forEach { add(it) }
                json.endArray()
            }
            is Map<*, *> -> {
                json.beginObject()
                value.forEach { (k, v) -> field(k.toString(), v) }
                json.endObject()
            }
            else -> {
                val valueEncoder = valueEncoders[value.javaClass]
                if (valueEncoder != null) {
                    json.value(valueEncoder(value))
                } else {
                    json.beginObject()
                    (objectEncoders[value.javaClass] ?: fallbackEncoder).encode(value, this)
                    json.endObject()
                }
            }
        }
        return this
    }

    /** Writes the field [name] of the object being encoded; a null is left out when nulls are ignored. */
    fun field(name: String, value: Any?): JsonWriterContext {
        if (value == null && ignoreNulls) return this
        json.name(name)
        return add(value)
    }

    /** Flushes what is written; the writer stays open. */
    fun close() = json.flush()

    companion object {
        /** The fallback for a class with no encoder. */
        @JvmField
        val NO_ENCODER = ObjectEncoder { value, _ -> throw EncodingException("Couldn't find encoder for type " + value.javaClass.canonicalName) }
    }
}
