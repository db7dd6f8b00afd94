package app.webview

/** Lifecycle of the hidden WebView. */
enum class WebViewState { NONE, LOADING, READY, GONE }

/**
 * The host's state: the WebView's [state] and [generation] (a new one for each WebView created),
 * [session] the generation whose page last finished loading, [sessionId] the route session being
 * loaded, how the view is laid out, and when its page became ready.
 */
data class PageSnapshot(
    val state: WebViewState,
    val generation: Long,
    val session: Long,
    val sessionId: Long?,
    val attachInfo: String,
    val readyAt: Long,
) {
    /** One log line, e.g. "state=READY generation=2 session=2 sessionId=7 attach=offscreen readyAt=1700000000000". */
    fun describe(): String =
        "state=$state generation=$generation session=$session sessionId=${sessionId ?: 0L} attach=$attachInfo readyAt=$readyAt"
}
