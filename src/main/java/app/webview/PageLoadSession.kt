package app.webview

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellableContinuation

/**
 * One route load of the web router: its ids, the route URL, the caller waiting on [continuation],
 * the ways tried, the URLs the page requested, and [finished], set once by the first finish.
 */
class PageLoadSession(
    val sessionId: Long?,
    val batchId: Long,
    val routeUrl: String,
    val quick: Boolean,
    val continuation: CancellableContinuation<WvRouteDiagnostic>,
    val methods: CopyOnWriteArrayList<MethodAttempt>,
    /** Every URL the page requested. */
    val seenUrls: CopyOnWriteArrayList<String>,
    /** The requested URLs that match the config's route patterns, first seen first. */
    val capturedRouteUrls: CopyOnWriteArrayList<String>,
    @JvmField val finished: AtomicBoolean,
) {
    /** WebView cookies for the route URL, sent with the HTTP fetches. */
    var cookies: String = ""

    /** The WebView generation the load runs on. */
    var generation: Long = 0

    /** The hard deadline and the earlier fallback, removed when the session finishes. */
    var deadlineTask: Runnable? = null
    var timeoutTask: Runnable? = null

    /** Whether the page's server-side state held a router response. */
    @Volatile var hasRouterResponse: Boolean = false

    /** The route's end points as the page gave them; 0.0 when unknown. */
    @Volatile var startLat: Double = 0.0
    @Volatile var startLon: Double = 0.0
    @Volatile var endLat: Double = 0.0
    @Volatile var endLon: Double = 0.0

    /** When the WebView last reported this load. */
    @Volatile var lastSeenAt: Long = 0
}
