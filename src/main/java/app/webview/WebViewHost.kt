package app.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.pricing.LazyFactory
import java.io.ByteArrayInputStream
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Owns the web router's hidden WebView: creates it (each one a new generation), loads route pages
 * for one route session at a time, runs scripts in them and reports the page's events to [onEvent],
 * each carrying the route load it belongs to. Every WebView call runs on the main thread.
 */
class WebViewHost(
    private val logger: (String, String) -> Unit,
    private val onEvent: (PageEvent) -> Unit,
) {
    private val generation = AtomicLong(0)

    /** The generation whose page last finished loading; 0 while a page loads. */
    private val readyGeneration = MutableStateFlow(0L)

    @Volatile private var webView: WebView? = null
    @Volatile private var state = WebViewState.NONE
    @Volatile private var readyAt = 0L
    @Volatile private var attachInfo = "none"
    @Volatile private var pageUrl: String? = null

    /** The route session the page is loading, or null between routes. */
    @Volatile private var route: PageLoadSession? = null

    /** File extensions the config blocks from download, e.g. ".png". */
    @Suppress("UNCHECKED_CAST")
    private val blockedExtensions: Set<String> by lazy { LazyFactory(6).invoke() as Set<String> }

    fun state(): PageSnapshot = PageSnapshot(state, generation.get(), readyGeneration.value, route?.sessionId, attachInfo, readyAt)

    private fun snapshot(): WebViewLoadSnapshot? =
        route?.let { WebViewLoadSnapshot(it.sessionId ?: 0L, generation.get(), System.currentTimeMillis()) }

    /** Runs [block] on the main thread; a thrown error becomes a failed Result. */
    private suspend fun <T> onMain(block: () -> T): Result<T> = withContext(Dispatchers.Main.immediate) { runCatching(block) }

    /** Creates the WebView when there is none or its renderer is gone; returns its load now. */
    suspend fun ensureWebView(context: Context, userAgent: String): Result<WebViewLoadSnapshot> = onMain {
        if (webView == null || state == WebViewState.GONE) create(context, userAgent)
        WebViewLoadSnapshot(route?.sessionId ?: 0L, generation.get(), System.currentTimeMillis())
    }

    /** Creates a new WebView, a new generation, after [resetState] let go of the old one; [reason] goes to the log. */
    suspend fun prewarm(context: Context, userAgent: String, reason: String): Result<PageSnapshot> = onMain {
        create(context, userAgent)
        logger(TAG, "webview_prewarm reason=$reason ${state().describe()}")
        state()
    }

    /** Loads [url] with no route session and waits up to [timeoutMs] for it to finish. */
    suspend fun fetchPage(context: Context, userAgent: String, url: String, timeoutMs: Long): Result<PageSnapshot> {
        val loadingGeneration = onMain {
            if (webView == null || state == WebViewState.GONE) create(context, userAgent)
            route = null
            startLoad(url)
        }.getOrElse { return Result.failure(it) }
        return if (awaitPageFinished(loadingGeneration, timeoutMs)) Result.success(state()) else Result.failure(IllegalStateException("webview_prewarm_timeout"))
    }

    /** Waits up to [timeoutMs] for the page of [generation] to finish; true when it has. */
    suspend fun awaitPageFinished(generation: Long, timeoutMs: Long): Boolean =
        withTimeoutOrNull(timeoutMs) { readyGeneration.first { it == generation } } != null

    /**
     * Loads the route page of [session]; its page events then carry the session. Without a WebView
     * the session gets a main-frame error at once.
     */
    suspend fun loadRoute(session: PageLoadSession, url: String) {
        onMain {
            webView ?: error("webview_not_ready")
            route = session
            session.generation = generation.get()
            startLoad(url)
        }.onFailure { e ->
            val load = WebViewLoadSnapshot(session.sessionId ?: 0L, generation.get(), System.currentTimeMillis())
            onEvent(MainFrameError(load, url, e.message ?: "webview_not_ready"))
        }
    }

    private fun startLoad(url: String): Long {
        state = WebViewState.LOADING
        readyGeneration.value = 0L
        webView!!.stopLoading()
        webView!!.loadUrl(url)
        return generation.get()
    }

    /** Stops the page's load and lets go of the route session. */
    suspend fun stopLoading() {
        onMain { webView?.stopLoading(); route = null }
    }

    /** Ends the route load on [generation]: the page stops and is blanked. A newer WebView is left alone. */
    suspend fun stopRoute(generation: Long) {
        onMain {
            if (generation == this.generation.get()) {
                route = null
                webView?.stopLoading()
                webView?.loadUrl("about:blank")
            }
        }
    }

    /** Lets the page of [generation] load on, no longer for its route session. */
    suspend fun detachRoute(generation: Long) {
        onMain { if (generation == this.generation.get()) route = null }
    }

    /** Clears the page's history and cache, when [sessionId] is null or the session being loaded. */
    suspend fun clearSession(sessionId: Long?): Result<Unit> = onMain {
        if (sessionId == null || sessionId == route?.sessionId) {
            webView?.clearHistory()
            webView?.clearCache(false)
        }
    }

    /**
     * Runs [script] in the page while route session [sessionId] is loaded. Its value comes back
     * JSON-encoded ("null" for none); fails for another session, with no WebView, or after 3 s.
     */
    suspend fun evaluateScript(sessionId: Long?, script: String): Result<String?> {
        val value = CompletableDeferred<String?>()
        onMain {
            val view = webView ?: error("webview_not_ready")
            check(sessionId == route?.sessionId) { "stale session" }
            view.evaluateJavascript(script) { value.complete(it) }
        }.onFailure { return Result.failure(it) }
        return runCatching { withTimeout(SCRIPT_TIMEOUT_MS) { value.await() } }
    }

    /** The WebView's cookies for [url], for route session [sessionId]. */
    suspend fun readCookies(sessionId: Long?, url: String): Result<WebViewLoadSnapshot> = onMain {
        WebViewLoadSnapshot(sessionId ?: 0L, generation.get(), System.currentTimeMillis(), CookieManager.getInstance().getCookie(url).orEmpty())
    }

    /** Destroys the WebView on the main thread; the next load creates a new one. */
    fun destroy() {
        webView?.let { it.stopLoading(); it.destroy() }
        webView = null
        route = null
        state = WebViewState.NONE
        attachInfo = "none"
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun create(context: Context, userAgent: String) {
        val gen = generation.incrementAndGet()
        val view = WebView(context.applicationContext)
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        if (userAgent.isNotEmpty()) view.settings.userAgentString = userAgent
        CookieManager.getInstance().setAcceptCookie(true)
        view.webViewClient = Client(gen)
        // Never attached to a window: laid out off screen at a desktop size.
        view.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, WIDTH, HEIGHT)
        webView = view
        state = WebViewState.LOADING
        attachInfo = "offscreen ${WIDTH}x$HEIGHT"
    }

    /** Reports the page events of WebView generation [gen]; a replaced WebView reports none. */
    private inner class Client(private val gen: Long) : WebViewClient() {
        private fun current() = gen == generation.get()

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            if (!current()) return
            state = WebViewState.LOADING
            pageUrl = url
            onEvent(PageStarted(snapshot(), url))
        }

        override fun onPageFinished(view: WebView, url: String) {
            if (!current()) return
            state = WebViewState.READY
            readyAt = System.currentTimeMillis()
            readyGeneration.value = gen
            onEvent(PageFinished(snapshot(), url))
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (current() && request.isForMainFrame) onEvent(MainFrameError(snapshot(), request.url?.toString(), error.description?.toString().orEmpty()))
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            if (current()) {
                val event = RendererGone(snapshot(), detail.didCrash(), detail.rendererPriorityAtExit())
                destroy()
                state = WebViewState.GONE
                onEvent(event)
            }
            // Handled: the app goes on without this WebView.
            return true
        }

        // Runs off the main thread, for every request the page makes.
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val uri = request.url
            if (current()) onEvent(ResourceObserved(snapshot(), uri.toString(), uri.host.orEmpty(), uri.path.orEmpty(), request.requestHeaders.orEmpty(), pageUrl))
            // Downloads of the blocked extensions are answered empty.
            val path = uri.path.orEmpty().lowercase()
            return if (blockedExtensions.any { path.endsWith(it) }) WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0))) else null
        }
    }

    private companion object {
        const val TAG = "WebViewHost"
        const val WIDTH = 1280
        const val HEIGHT = 800
        const val SCRIPT_TIMEOUT_MS = 3000L
    }
}
