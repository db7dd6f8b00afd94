package app.webview

/**
 * How a licence request ended: a server answer (any status), an HTTP error code, no connection, or
 * a reply that could not be read.
 */
enum class ErrorKind {
    SERVER,
    HTTP_ERROR,
    NETWORK_ERROR,
    INVALID_RESPONSE
}
