/*
 * Marks a page starting to load, with its URL and load snapshot.
 */
package app.webview

data class PageStarted(
    override val load: WebViewLoadSnapshot?,
    val url: String
) : PageEvent
