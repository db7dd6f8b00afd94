/*
 * Holds one session's encrypted key and payload with their IV, tag and expiry.
 */
package app.webview

data class OfflineY3SessionEnvelope(
    val sessionId: String,
    val expiresAt: Long,
    val encryptedKey: String,
    val iv: String,
    val tag: String,
    val encryptedPayload: String,
)
