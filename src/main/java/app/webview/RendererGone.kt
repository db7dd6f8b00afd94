/*
 * Reports the renderer ending, whether it crashed, and its priority at exit.
 */
package app.webview

data class RendererGone(
    override val load: WebViewLoadSnapshot?,
    val didCrash: Boolean,
    val rendererPriorityAtExit: Int
) : PageEvent
