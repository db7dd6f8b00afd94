/*
 * Reports a main-frame load failure, exposing description as the PageError text.
 */
package app.webview

data class MainFrameError(
    override val load: WebViewLoadSnapshot?,
    val url: String?,
    val description: String
) : PageError {
    override val text: String get() = description
}
