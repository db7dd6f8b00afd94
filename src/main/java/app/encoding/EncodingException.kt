package app.encoding

/**
 * An object could not be encoded.
 */
class EncodingException(message: String) : Exception(message)
