package app.pricing

import java.io.File

import ru.s8.price.SettingsActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prepares the diagnostics file on the caller's dispatcher (Settings launches it on IO) and hands it to
 * ShareLogFileTask on the main dispatcher.
 */
class SettingsFileCoroutine(val activity: SettingsActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A failure to prepare the file leaves it null.
        val sourceFile: File? = try {
            activity.buildDiagnosticsFile()
        } catch (e: Exception) {
            null
        }
        @Suppress("UNCHECKED_CAST")
        val block = ShareLogFileTask(sourceFile, activity, null) as suspend CoroutineScope.() -> Unit
        withContext(Dispatchers.Main, block)
    }
}
