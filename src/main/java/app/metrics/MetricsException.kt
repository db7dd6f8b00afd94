/*
 * Defines a closed set of internal exceptions that differ only in their cause: none, required, or
 * optional. Each passes its message and cause to Exception.
 */
package app.metrics

internal sealed class MetricsException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    class MessageError(message: String) : MetricsException(message)
    class ChainedError(message: String, cause: Throwable) : MetricsException(message, cause)
    class OptionalCauseError(
        message: String,
        cause: Throwable? = null
    ) : MetricsException(message, cause)
}
