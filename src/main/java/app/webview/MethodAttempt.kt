package app.webview

/** One way tried to get a route (e.g. "fetch", "fresh-retry"), whether it succeeded, and a short detail. */
data class MethodAttempt(val name: String, val succeeded: Boolean, val detail: String)
