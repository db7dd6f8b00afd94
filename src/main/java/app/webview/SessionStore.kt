package app.webview

import java.util.concurrent.ConcurrentHashMap

/** Device-proof sessions the backend issued, one per API plane, kept for this process. */
object SessionStore {
    private val sessions = ConcurrentHashMap<ApiTarget, String>()

    fun proofSession(target: ApiTarget): String? = sessions[target]

    fun putProofSession(target: ApiTarget, sessionId: String) {
        sessions[target] = sessionId
    }

    /** Drops the session with this id, on whichever plane holds it. */
    fun dropProofSession(sessionId: String) {
        sessions.values.remove(sessionId)
    }

    @JvmStatic
    fun clear() {
        sessions.clear()
    }
}
