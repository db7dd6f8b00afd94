package app.api

import app.connection.ConnectionStatus

/**
 * A sign-in attempt whose [listener] gets its result.
 */
class SignInSession(@JvmField val listener: Listener) {
    fun interface Listener {
        fun reportResult(status: ConnectionStatus)
    }
}
