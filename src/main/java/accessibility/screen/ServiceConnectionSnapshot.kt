/*
 * Captures connection state with its timing; heartbeat age defaults to Long.MAX_VALUE, and only
 * CONNECTED status counts as connected.
 */
package accessibility.screen

data class ServiceConnectionSnapshot(
    val status: ConnectionState,
    val accessibilityEnabled: Boolean,
    val sessionId: String? = null,
    val processId: Int = 0,
    val connectedAt: Long = 0L,
    val lastHeartbeatAt: Long = 0L,
    val heartbeatAgeMs: Long = Long.MAX_VALUE,
    val reason: String = ""
) {
    fun isConnected(): Boolean =
        status == ConnectionState.CONNECTED
}
