package app.health

import android.content.Context
import app.pricing.FileLogger

/**
 * The app's health events (push token sync, notification permission): each is one line of the
 * diagnostics log, "<event> source=<source> error|detail=<value> key=value…", under the tag "Health".
 */
object HealthEvents {

    /** Records a failure: a warning line with its [error] reason. */
    fun recordEvent(context: Context, event: String, source: String, error: String? = null, extra: Map<String, Any?> = emptyMap()) {
        FileLogger.warning("Health", line(event, source, "error", error, extra))
    }

    /** Logs an outcome that is no failure: a debug line with its [detail]. */
    fun logEvent(context: Context, event: String, source: String, detail: String?, extra: Map<String, Any?>) {
        FileLogger.debug("Health", line(event, source, "detail", detail, extra))
    }

    private fun line(event: String, source: String, key: String, value: String?, extra: Map<String, Any?>): String =
        buildString {
            append(event).append(" source=").append(source)
            if (value != null) append(' ').append(key).append('=').append(value)
            for ((k, v) in extra) append(' ').append(k).append('=').append(v)
        }
}
