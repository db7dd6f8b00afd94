package app.webview

/**
 * An event of the hidden WebView's page, as [WebViewHost] reports it to the router. [load] is the
 * route load the page was showing, or null when none was.
 */
sealed interface PageEvent {
    val load: WebViewLoadSnapshot?
}

/** A page event that failed the load; [text] says why. */
sealed interface PageError : PageEvent {
    val text: String
}

/** A page event that is neither a start, a finish, an error nor a renderer exit. */
sealed interface OtherPageEvent : PageEvent

