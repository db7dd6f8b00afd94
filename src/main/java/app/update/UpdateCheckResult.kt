package app.update

/** What an update check found: an update to offer, none, or no answer from the store. */
sealed interface UpdateCheckResult

/** The store publishes a newer version, described by [info]. */
class UpdateAvailable(val info: UpdateInfo) : UpdateCheckResult

/** The installed version is the newest the store has. */
object UpToDate : UpdateCheckResult

/** The store could not be asked; [reason] is the simple class name of the error. */
class UpdateUnavailable(val reason: String) : UpdateCheckResult
