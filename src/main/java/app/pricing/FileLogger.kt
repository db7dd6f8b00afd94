package app.pricing

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Writes happen on this object's lock through debug() and warning(), which guards the buffer and
 * the shared SimpleDateFormat.
 */
object FileLogger {
    /** The persistent log, set where the app's process starts (launcher and service) to [FILE_NAME] in the files directory. */
    @Volatile var logFile: File? = null
    const val FILE_NAME = "diag.log"
    private val logBuffer = ArrayDeque<String>()
    private val dateFormat = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
    private val executor = Executors.newSingleThreadExecutor(NamedThreadFactory(0))
    private const val MAX_LOG_LINES = 3000

    /** A copy of the lines kept in memory, oldest first. */
    val buffer: List<String> @Synchronized get() = logBuffer.toList()

    private fun appendLog(level: String, tag: String?, msg: String) {
        val timestamp = dateFormat.format(Date())
        val line = "$timestamp $level/$tag: $msg"
        logBuffer.addLast(line)
        // Keeps only the newest 3000 lines in memory, dropping the oldest first.
        while (logBuffer.size > MAX_LOG_LINES) logBuffer.removeFirst()
        val file = logFile ?: return
        // One writer thread keeps file lines in call order without blocking the caller.
        executor.execute { file.appendText("$line\n", Charsets.UTF_8) }
    }

    @Synchronized fun debug(tag: String?, msg: String) = appendLog("D", tag, msg)
    @Synchronized fun warning(tag: String?, msg: String) { Log.w(tag, msg); appendLog("W", tag, msg) }
}
