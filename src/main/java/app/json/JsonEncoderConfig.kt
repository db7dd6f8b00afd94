package app.json

/**
 * How objects become JSON: an encoder per object class, a string form per value class, the
 * encoder for any other class, and whether null fields are left out.
 */
class JsonEncoderConfig(
    val objectEncoders: Map<Class<*>, ObjectEncoder>,
    val valueEncoders: Map<Class<*>, (Any) -> String>,
    val fallbackEncoder: ObjectEncoder,
    val ignoreNulls: Boolean,
)
