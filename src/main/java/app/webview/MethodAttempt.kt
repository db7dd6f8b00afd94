package app.webview

/** One way tried to get a route (e.g. "fetch", "fresh-retry"), whether it succeeded, and a short detail. */
data class MethodAttempt(val name: String, val succeeded: Boolean, val detail: String) {
    /** Identifies the attempt when lists of attempts are merged: the way tried and its outcome. */
    fun key(): String = "$name:$succeeded"
}
