/*
 * Marks a page finishing its load, with its URL and load snapshot.
 */
package app.webview

data class PageFinished(
    override val load: WebViewLoadSnapshot?,
    val url: String
) : PageEvent
