package app.logging

import android.util.Log
import app.pricing.FileLogger

/**
 * The app's shared log and message helpers. A logged line is the prefix followed by the detail, under
 * the caller's tag, written to logcat and to FileLogger's diagnostics log.
 */
object ErrorLogger {
    @JvmStatic
    fun log(prefix: String, message: String?, tag: String) {
        val line = prefix + message
        Log.d(tag, line)
        FileLogger.debug(tag, line)
    }

    @JvmStatic
    fun logError(prefix: String, message: String?, tag: String) = FileLogger.warning(tag, prefix + message)

    @JvmStatic
    fun logWarning(prefix: String, message: String?, tag: String) = FileLogger.warning(tag, prefix + message)

    @JvmStatic
    fun warn(prefix: String, message: String?, tag: String) = FileLogger.warning(tag, prefix + message)

    @JvmStatic
    fun report(prefix: String, message: String?, tag: String) = FileLogger.warning(tag, prefix + message)

    @JvmStatic
    fun concat(prefix: String, value: String?): String = prefix + value

    @JvmStatic
    fun prefixed(prefix: String, value: String?): String = prefix + value

    /** The value after its prefix, e.g. format(12, "bonus=+") gives "bonus=+12". */
    @JvmStatic
    fun format(value: Any?, prefix: String): String = prefix + value

    /** Adds the part, trimmed, to the list. */
    @JvmStatic
    fun addToList(part: String, list: MutableList<String>) {
        list.add(part.trim())
    }
}
