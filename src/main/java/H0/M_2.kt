package H0

import androidx.work.impl.StartStopToken

/**
 * Stops started work items; [a] stops the one [token] names, giving the stop [reason].
 */
fun interface M_2 {
    fun a(token: StartStopToken, reason: Int)
}
