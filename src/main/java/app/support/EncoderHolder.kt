package app.support

import app.json.JsonEncoderConfig

/**
 * The JSON encoding an upload backend writes its requests with.
 */
class EncoderHolder(val config: JsonEncoderConfig)
