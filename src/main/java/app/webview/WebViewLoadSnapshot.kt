package app.webview

/**
 * The hidden WebView's route load at one moment: the route session it shows (0 for none), the
 * WebView generation, when it was seen, and the cookies the page holds for a queried URL.
 */
data class WebViewLoadSnapshot(
    val sessionId: Long,
    val generation: Long,
    val seenAt: Long,
    val cookieHeader: String = "",
)
