package app.webview

import android.content.Context

/** The offline Y3 session the backend issued for this device key, kept until it expires. */
object Y3SessionStore {
    @Volatile
    private var session: OfflineY3SessionEnvelope? = null

    /**
     * The kept session while its expires_at (seconds) lies ahead, else a new one from the backend;
     * null when none could be had. Blocks, so call it off the main thread.
     */
    fun get(context: Context, publicKeyPem: String): OfflineY3SessionEnvelope? {
        session?.takeIf { it.expiresAt * 1000L > System.currentTimeMillis() }?.let { return it }
        return OfflineSessionRequest(context, publicKeyPem).request()?.also { session = it }
    }

    fun clear() {
        session = null
    }
}
