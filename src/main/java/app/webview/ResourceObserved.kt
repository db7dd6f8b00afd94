/*
 * Records one observed resource: its URL, host, path, headers and page URL snapshot.
 */
package app.webview

data class ResourceObserved(
    override val load: WebViewLoadSnapshot?,
    val url: String,
    val host: String,
    val path: String,
    val headers: Map<String, String>,
    val pageUrlSnapshot: String?
) : OtherPageEvent
