package app.json

/**
 * Writes the fields of one kind of object into a [JsonWriterContext].
 */
fun interface ObjectEncoder {
    fun encode(value: Any, context: JsonWriterContext)
}
