package H0

/**
 * Stops started work items; [a] stops the one [token] names, giving the stop [reason].
 */
fun interface M_2 {
    fun a(token: y_2, reason: Int)
}
