package app.work

import androidx.work.impl.StartStopToken

/**
 * Stops started work items; [stopWork] stops the one [token] names, giving the stop [reason].
 */
fun interface WorkLauncher {
    fun stopWork(token: StartStopToken, reason: Int)
}
