package app.webview

import accessibility.screen.AddressParser
import accessibility.screen.RouteErrorClassifier
import android.content.Context
import android.os.Looper
import android.webkit.WebView
import backend.BackendStandIn
import java.io.File
import java.time.Duration
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.waitUntil

/**
 * Route lookup against the stand-ins: the server route of the backend, and the web router's route
 * page fetched over HTTP, with the WebView way (which renders nothing here) left to its deadline.
 */
@RunWith(RobolectricTestRunner::class)
class RouteLookupTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val server = BackendStandIn().start()

    @Before
    fun pointAtStandIn() {
        ApiTarget.server = server.url
        // As the service's route preparation leaves it, for the WebView the route load makes ready.
        YandexWebViewRouter.appContext = ctx
        YandexWebViewRouter.applyConfig(ConfigCache.parseConfig(File("stubs/backend/config.json").readText()))
    }

    @After
    fun stop() {
        YandexWebViewRouter.webViewHost.destroy()
        server.close()
        ApiTarget.server = null
    }

    /**
     * Runs [block] off the main thread while the main looper's clock moves on 250 ms a step, up to
     * 60 s, with [onStep] run on the main thread at each step.
     */
    @OptIn(DelicateCoroutinesApi::class)
    private fun <T> looping(onStep: () -> Unit = {}, block: suspend () -> T): T {
        val job = GlobalScope.async(Dispatchers.IO) { block() }
        repeat(240) {
            if (job.isCompleted) return runBlocking { job.await() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            onStep()
            Thread.sleep(5)
        }
        throw AssertionError("no answer within 60 s")
    }

    /** The router's hidden WebView, or null while there is none. */
    private fun view() = WebViewHost::class.java.getDeclaredField("webView").apply { isAccessible = true }.get(YandexWebViewRouter.webViewHost) as WebView?

    @Test
    fun serverRouteForTwoPoints() = runBlocking {
        testsupport.signIn("code-7")
        suspend fun route(a: String, b: String) = S8Api.requestRoute(ctx, a, b, "", "econom", "Казань", "y3", null, null, 0.0, false, null, null)
        val reply = route("Казань, ул. Ленина, 5", "Казань, аэропорт") as JSONObject
        assertEquals(29.8, reply.getDouble("distance_km"), 0.3)
        assertEquals(59.6, reply.getDouble("duration_min"), 0.5)
        // A point the server cannot place gives no route.
        assertNull(route("Казань, ул. Ленина, 5", "Нигде, ул. Никакая, 1"))
    }

    @Test
    fun htmlRouteForParsedVariants() {
        val variants = AddressParser.resolveAddresses(listOf("ул. Ленина, 5", "Аэропорт Казань"), "Казань", "Казань", "", false)
        val found = looping { YandexWebViewRouter.searchVariants(variants, null, null) }
        assertEquals(29.8, found.result!!.distanceKm, 0.3)
        assertEquals(1, found.variantIndex)
        assertEquals(variants[0], found.variantAddresses)
        // The page's point coordinates come with the route.
        assertEquals(55.6062, found.coordRoutePageB, 1e-4)
        // A route the caller rejects moves the search on to the next variant.
        val next = looping { YandexWebViewRouter.searchVariants(variants, null) { _, points -> if (points == variants[0]) "route_b_city_mismatch" else null } }
        assertEquals(2, next.variantIndex)
        assertTrue(next.joinMethods(), next.joinMethods().startsWith("variant1:FAIL(route_b_city_mismatch)"))
    }

    @Test
    fun lookupWithoutRuntimeScriptIsClassified() {
        YandexWebViewRouter.resetConfig()
        val failed = looping { YandexWebViewRouter.searchVariants(listOf(listOf("Казань, ул. Ленина, 5", "Казань, аэропорт")), null, null) }
        assertNull(failed.result)
        assertEquals(
            "config_runtime_missing",
            RouteErrorClassifier.classifyError(failed.errorMessage, failed.joinMethods(), YandexWebViewRouter.diagnostics()),
        )
    }

    @Test
    fun webViewPageAnswersThroughTheRuntimeScript() {
        looping { YandexWebViewRouter.webViewHost.ensureWebView(ctx, "") }
        val view = view()!!
        val page = shadowOf(view)
        val script = YandexWebViewRouter.config!!.jsSsrCode
        // The page plays the WebView's part: it finishes loading, then the runtime script answers.
        val found = looping({
            if (page.lastLoadedUrl.orEmpty().contains("rtext=") && page.lastEvaluatedJavascript == null) page.webViewClient.onPageFinished(view, page.lastLoadedUrl)
            if (page.lastEvaluatedJavascript == script) {
                page.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote("""{"found":true,"distance":12000,"duration":900,"durationInTraffic":1200,"sources":["state"]}"""))
            }
        }) { YandexWebViewRouter.searchVariants(listOf(listOf("Казань, ул. Первая, 1", "Казань, ул. Вторая, 2")), null, null) }
        assertEquals(YandexRouteResult(12.0, 15.0, 20.0), found.result)
        assertEquals("ssr", found.methods.first { it.succeeded }.name)
    }

    @Test
    fun hardTimeoutEndsASessionThatNeverAnswers() {
        looping { YandexWebViewRouter.webViewHost.ensureWebView(ctx, "") }
        // Unknown streets: the page has no route, and the WebView never finishes one here.
        val timedOut = looping { YandexWebViewRouter.searchVariants(listOf(listOf("Казань, ул. Первая, 1", "Казань, ул. Вторая, 2")), null, null) }
        assertEquals("timeout", timedOut.errorMessage)
        assertEquals(
            "timeout",
            RouteErrorClassifier.classifyError(timedOut.errorMessage, timedOut.joinMethods(), YandexWebViewRouter.diagnostics()),
        )
        // The route load is let go of: the router stops it on the main thread after resuming the caller.
        waitUntil(50) { YandexWebViewRouter.webViewHost.state().sessionId == null }
        // Its page is cleared as the session stops.
        assertTrue(shadowOf(view()).wasClearHistoryCalled())
    }

    @Test
    fun hardRecoveryReplacesTheWebView() {
        looping { YandexWebViewRouter.webViewHost.ensureWebView(ctx, "") }
        val old = view()!!
        // The new WebView's warm-up page finishes as soon as it is loaded.
        val ok = looping({ view()?.takeIf { it !== old }?.let { v -> shadowOf(v).lastLoadedUrl?.let { v.webViewClient.onPageFinished(v, it) } } }) {
            YandexWebViewRouter.hardRecover(ctx, "test")
        }
        assertTrue(ok)
        assertTrue(shadowOf(old).wasDestroyCalled())
        assertTrue(YandexWebViewRouter.warmupReady.get())
    }
}
