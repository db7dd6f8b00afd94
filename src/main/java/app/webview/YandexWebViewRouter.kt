/*
 * Finds the driving distance and duration between addresses by loading a route page for them and
 * reading the router response embedded in that page. It first tries plain HTTP and otherwise uses
 * a shared hidden WebView, whose page events drive an in-page script. A config from a server or a
 * local cache supplies the base URL, user agent, regexes, route URL patterns and that runtime
 * script, and registered listeners are called each time it is replaced. searchVariants tries
 * address lists in turn within a time budget, and resolveRoute runs one WebView lookup as a
 * PageLoadSession held in activeRequest. finishRequest ends a session at most once, and batch ids
 * plus session identity make older searches drop out as soon as a newer one starts.
 */
package app.webview

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import app.common.AppUtils
import app.functions.CancellationHandler
import app.pricing.CityContextStore
import app.pricing.FileLogger
import app.pricing.RunnableDispatcher
import app.tasks.CallbackRunnable
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

object YandexWebViewRouter {
    private const val TAG = "YandexWebViewRoute"

    /**
     * Replaced as a whole by applyConfig, initialize, loadConfigFromServer and resetConfig, so
     * readers that need a consistent view copy it to a local first, as searchVariants does with
     * baseConfig.
     */
    @Volatile var config: ConfigResult? = null
    /**
     * Set only by loadConfigFromServer, to one of the ok_ or failed states, and only read back by
     * diagnostics.
     */
    @Volatile var fetchStatus: String = "not_started"
    /**
     * Wall-clock time of the last server fetch attempt, recorded whether or not the fetch
     * succeeded; refreshConfig skips fetching within 10 minutes of it.
     */
    @Volatile var lastFetchTime: Long = 0
    /**
     * Limits pingBaseUrl to one HEAD request per 15 seconds.
     */
    @Volatile private var lastProbeTime: Long = 0

    /**
     * Generation produced by the last hardRecover prewarm; compared with the host's current
     * generation to decide whether a recent recovery can be reused.
     */
    private val webViewGeneration = AtomicLong(0)
    private val lastRecoveryTime = AtomicLong(0)
    /**
     * Id of the newest searchVariants batch; any lookup whose batch id differs returns
     * "superseded" instead of using the WebView.
     */
    private val latestBatchId = AtomicLong(0)
    private val requestCounter = AtomicLong(0)
    private val batchCounter = AtomicLong(0)
    /**
     * At most one session is active; finishRequest clears it only if it still holds that same
     * session, so a newer session is never cleared by an older one finishing.
     */
    private val activeRequest = AtomicReference<PageLoadSession?>(null)
    /**
     * Listeners run synchronously on whichever thread changes the config, and the copy-on-write
     * list lets them be added or removed during iteration.
     */
    val configListeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * Set true only after hardRecover sees the base page finish loading; cleared when
     * ensureWebViewReady starts a recovery.
     */
    val warmupReady = AtomicBoolean(false)
    /**
     * Claimed with compareAndSet in refreshConfig so that only one ConfigRefreshTask thread is
     * started at a time.
     */
    val fetchInProgress = AtomicBoolean(false)
    /**
     * Only read by diagnostics; records the outcome of the last hardRecover.
     */
    @Volatile private var recoveryStatus: String = "not_started"
    @Volatile var appContext: Context? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The SupervisorJob keeps one failing child coroutine from cancelling the other launched
     * lookups and cleanup jobs.
     */
    @JvmField val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Serialises WebView lookups: resolveRoute holds this lock while its coroutine is suspended,
     * so only one session waits on the WebView at a time.
     */
    private val routeMutex = Mutex()
    private val configMutex = Mutex()
    /**
     * The host logs through FileLogger and hands every page event to handleWebViewEvent, which
     * filters events by session.
     */
    val webViewHost = WebViewHost(
        { tag: String, message: String -> FileLogger.debug(tag, message) },
        onEvent = ::handleWebViewEvent,
    )

    /**
     * Each listener's exception is logged and swallowed, so one failing listener does not stop the
     * rest.
     */
    fun notifyConfigListeners() {
        for (listener in configListeners) {
            try {
                listener()
            } catch (e: Exception) {
                Log.e(TAG, "Config listener error: ${e.message}")
            }
        }
    }

    /**
     * Used for non-quick JSON route fetches; each of the four clients adds the ApiTarget.redirect
     * interceptor.
     */
    private val defaultClient = OkHttpClient.Builder()
        .connectTimeout(8, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS).addInterceptor(ApiTarget.redirect).build()
    private val quickClient = OkHttpClient.Builder()
        .connectTimeout(2, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(2500, java.util.concurrent.TimeUnit.MILLISECONDS).addInterceptor(ApiTarget.redirect).build()
    /**
     * Follows redirects for full route pages; fetchRouteHtml then checks the final URL against the
     * requested one.
     */
    private val pageClient = OkHttpClient.Builder()
        .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(8, java.util.concurrent.TimeUnit.SECONDS)
        .followRedirects(true).addInterceptor(ApiTarget.redirect).build()
    /**
     * Short-timeout client shared by the raced page fetch in quick mode and the HEAD ping.
     */
    private val probeClient = OkHttpClient.Builder()
        .connectTimeout(2, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(4, java.util.concurrent.TimeUnit.SECONDS)
        .followRedirects(true).addInterceptor(ApiTarget.redirect).build()

    /**
     * Shapes are tried in order: data.routes[0], then routes[0], then a root holding a distance
     * object, then a regex scan of the routerResponse text. The first shape present decides the
     * answer, even when parseRouteObject rejects it; for example, a non-empty data.routes whose
     * first route has no distance returns "нет route distance" without trying the other shapes.
     * Text that is not JSON at all is scanned with the same regexes.
     */
    fun parseRouteResponse(body: String): WvRouteDiagnostic {
        return try {
            val root = JSONObject(body)
            val data = root.optJSONObject("data")
            val routes = data?.optJSONArray("routes")
            if (routes != null && routes.length() > 0) return parseRouteObject(routes.getJSONObject(0))
            val directRoutes = root.optJSONArray("routes")
            if (directRoutes != null && directRoutes.length() > 0) return parseRouteObject(directRoutes.getJSONObject(0))
            if (root.optJSONObject("distance") != null) return parseRouteObject(root)
            parseRouterText(root.toString())?.let { if (it.result != null) return it }
            // The error lists at most five top-level keys.
            WvRouteDiagnostic(null, "неизвестный формат keys:${root.keys().asSequence().take(5).joinToString()}")
        } catch (e: Exception) {
            parseRouterText(body)?.let { if (it.result != null) return it }
            WvRouteDiagnostic(null, "JSON ошибка: ${e.message}")
        }
    }

    /**
     * Converts metres to kilometres and seconds to minutes; for example, 12500 m and 900 s become
     * 12.5 km and 15 min, and then the result must pass isPlausibleRoute.
     */
    fun parseRouteObject(route: JSONObject): WvRouteDiagnostic {
        val summary = extractRouteSummary(route) ?: return WvRouteDiagnostic(null, "нет route distance")
        val result = YandexRouteResult(
            summary.distanceMeters / 1000.0,
            summary.durationSec / 60.0,
            summary.durationInTrafficSec / 60.0,
        )
        if (!result.isPlausibleRoute()) {
            return WvRouteDiagnostic(null, "мусор: ${result.distanceKm}км/${result.durationMin}мин")
        }
        return WvRouteDiagnostic(result, "")
    }

    /**
     * A top-level distance.value with a positive duration wins. A missing durationInTraffic
     * defaults to duration, and either duration fills in for the other when it is zero. Otherwise
     * legs are summed, and failing that the first nested routes entry is tried recursively. Null
     * means no source gave both a positive distance and a positive duration.
     */
    fun extractRouteSummary(route: JSONObject): RouteMetrics? {
        val distanceValue = route.optJSONObject("distance")?.optDouble("value", 0.0) ?: 0.0
        val durationValue = route.optDouble("duration", 0.0)
        val trafficDuration = route.optDouble("durationInTraffic", durationValue)
        if (distanceValue > 0 && (durationValue > 0 || trafficDuration > 0)) {
            return RouteMetrics(
                distanceMeters = distanceValue,
                durationSec = if (durationValue > 0) durationValue else trafficDuration,
                durationInTrafficSec = if (trafficDuration > 0) trafficDuration else durationValue,
            )
        }
        // The first array key whose legs give positive totals wins, and an array that sums to zero
        // falls through to the next key. Example: legs of 3000 m/200 s and 2000 m/100 s give 5000
        // m and 300 s, with traffic also 300 s because each leg's traffic defaults to its
        // duration.
        for (key in arrayOf("legs", "sections", "routeLegs", "paths")) {
            val legs = route.optJSONArray(key) ?: continue
            var total = 0.0
            var dur = 0.0
            var trafficTotal = 0.0
            for (i in 0 until legs.length()) {
                val leg = legs.optJSONObject(i) ?: continue
                val d = leg.optJSONObject("distance")?.optDouble("value", 0.0) ?: 0.0
                val dd = leg.optDouble("duration", 0.0)
                val t = leg.optDouble("durationInTraffic", dd)
                // Non-positive leg values are skipped rather than subtracted, so one broken leg
                // cannot cancel out the others.
                if (d > 0) total += d
                if (dd > 0) dur += dd
                if (t > 0) trafficTotal += t
            }
            if (total > 0 && (dur > 0 || trafficTotal > 0)) {
                return RouteMetrics(
                    distanceMeters = total,
                    durationSec = dur.takeIf { it > 0 } ?: trafficTotal,
                    durationInTrafficSec = trafficTotal.takeIf { it > 0 } ?: dur.takeIf { it > 0 } ?: trafficTotal,
                )
            }
        }
        route.optJSONArray("routes")?.let { nested -> if (nested.length() > 0) return extractRouteSummary(nested.getJSONObject(0)) }
        return null
    }

    /**
     * Keeps first when it exceeds 500 or there is no routes array. Otherwise it picks the first
     * routes value above 500 whose km is at most 500 and whose km divided by hours (durationSec /
     * 60.0) is at most 3. Example: first=0, routes [200, 12000, 40000], durationSec=900 gives
     * hours 15; 12000 gives 0.8, so 12000 is returned.
     */
    fun selectRouteDistance(first: Double, routes: JSONArray?, durationSec: Double): Double {
        if (first > 500.0 || routes == null || routes.length() == 0) return first
        val values = (0 until routes.length()).map { routes.optDouble(it, 0.0) }
        val plausible = values.filter { it > 500.0 }
        if (plausible.isEmpty()) return first
        if (durationSec <= 0) return plausible.first()
        val hours = durationSec / 60.0
        return plausible.firstOrNull { v -> val km = v / 1000.0; km <= 500.0 && hours > 0 && km / hours <= 3.0 } ?: plausible.first()
    }

    // Strips the surrounding quotes and decodes the escapes used in embedded JS strings
    // (an escaped backslash is held as NUL until the others are done, so \\n stays a backslash and n)
    fun unescapeJsString(raw: String): String {
        val unquoted = Regex("^\"").replace(raw, "")
        return Regex("\"$").replace(unquoted, "")
            .replace("\\\\", "\u0000")
            .replace("\\u003C", "<")
            .replace("\\u003E", ">")
            .replace("\\n", "\n")
            .replace("\\t", "\t")
            .replace("\\\"", "\"")
            .replace("\u0000", "\\")
    }

    /**
     * Each getter rebuilds its regex from the current config on every access, so a new config
     * applies at once. Doubled backslashes in the stored text are collapsed, and without a config
     * the pattern is empty, which callers test with pattern.isNotEmpty().
     */
    private val distanceRegex: Regex get() = Regex((config?.distanceRegex ?: "").trim().replace("\\\\", "\\"))
    private val durationRegex: Regex get() = Regex((config?.durationRegex ?: "").trim().replace("\\\\", "\\"))
    private val trafficRegex: Regex get() = Regex((config?.durationTrafficRegex ?: "").trim().replace("\\\\", "\\"))
    private val pointsRegex: Regex get() = Regex((config?.pointCoordRegex ?: "").trim().replace("\\\\", "\\"))

    /**
     * Built-in patterns are tried in order, and the first positive captured value in metres wins.
     * For example, "distance":{"value":12500,"text":"…"},"duration": gives 12500. Only after that
     * is the configured regex used, taking its first positive group 1; 0.0 means nothing matched.
     * The bounded repeats limit the third and fourth patterns to 5000 and 20000 characters after
     * their anchors.
     */
    fun extractDistance(search: String): Double {
        for (rx in listOf(
            Regex("\"distance\"\\s*:\\s*\\{\\s*\"value\"\\s*:\\s*([\\d.]+)[^{}]*}\\s*,\\s*\"duration\"\\s*:"),
            Regex("\"tollPosts\"\\s*:\\s*\\[[\\s\\S]*?]\\s*,\\s*\"distance\"\\s*:\\s*\\{\\s*\"value\"\\s*:\\s*([\\d.]+)"),
            Regex("\"refPointsLineCoordinates\"\\s*:\\s*\\[[\\s\\S]{0,5000}?\"distance\"\\s*:\\s*\\{\\s*\"value\"\\s*:\\s*([\\d.]+)"),
            Regex("\"routes\"\\s*:\\s*\\[[\\s\\S]{0,20000}?\"distance\"\\s*:\\s*\\{\\s*\"value\"\\s*:\\s*([\\d.]+)[^{}]*}\\s*,\\s*\"duration\"\\s*:"))) {
            // A zero capture does not stop the search; it falls through to the next pattern.
            rx.find(search)?.groupValues?.getOrNull(1)?.toDoubleOrNull()?.takeIf { it > 0 }?.let { return it }
        }
        val configured = distanceRegex
        if (configured.pattern.isNotEmpty()) {
            configured.findAll(search)
                .mapNotNull { it.groupValues.getOrNull(1)?.toDoubleOrNull() }
                .filter { it > 0 }
                .toList()
                .firstOrNull()
                ?.let { return it }
        }
        return 0.0
    }

    /**
     * Sends the stored cookies with browser-style headers taken from the config, using empty
     * values when no config is loaded. Origin is the base URL without a trailing slash. A non-2xx
     * status, an empty body or any exception becomes a diagnostic with no result instead of being
     * thrown.
     */
    fun fetchRouteJson(url: String, cookies: String, quick: Boolean): WvRouteDiagnostic = try {
        val request = Request.Builder().url(url)
            .header("User-Agent", config?.desktopUa ?: "")
            .header("Referer", config?.baseUrl ?: "")
            .header("Origin", config?.baseUrl?.trimEnd('/') ?: "")
            .header("Cookie", cookies)
            .header("Accept", "application/json, */*")
            .header("Accept-Language", "ru-RU,ru;q=0.9")
            .build()
        val response = (if (quick) quickClient else defaultClient).newCall(request).execute()
        val body = response.body?.string()
        if (body != null && response.isSuccessful) parseRouteResponse(body) else WvRouteDiagnostic(null, "HTTP ${response.code}")
    } catch (e: Exception) { WvRouteDiagnostic(null, "ошибка: ${e.message}") }

    /**
     * Returns null when there is no base URL, when the final page is not the requested route, when
     * no routerResponse is found or when parsing yields no plausible route; every exception is
     * also turned into null. The body is read only until the embedded routerResponse object
     * closes, so the rest of a large page is never downloaded.
     */
    fun fetchRouteHtml(url: String, cookies: String, quick: Boolean): WvRouteDiagnostic? {
        try {
            val referer = config?.baseUrl ?: return null
            val request = Request.Builder().url(url)
                .header("User-Agent", config?.desktopUa ?: "")
                .header("Referer", referer)
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .header("Accept-Language", "ru-RU,ru;q=0.9")
                .header("Cookie", cookies)
                .build()
            val response = (if (quick) probeClient else pageClient).newCall(request).execute()
            val responseUrl = response.request.url.toString()
            // Redirects can land on a different route; a page that AppUtils.sameRouteText does not
            // accept for the requested URL is closed and ignored.
            if (!AppUtils.sameRouteText(url, responseUrl)) {
                Log.w(TAG, "OkHttp SSR ignored stale route page: actual=${responseUrl.take(120)}")
                response.close()
                return null
            }
            // Coordinates parsed from the final URL serve as the fallback start and end points
            // when the page itself yields none.
            val routePage = AppUtils.parseRouteCoordinates(responseUrl)
            val html = try {
                if (!response.isSuccessful) null else response.body?.charStream()?.let { reader ->
                    val routerMarker = "\"routerResponse\":{"
                    val buf = StringBuilder(256 * 1024)
                    val chunk = CharArray(16 * 1024)
                    // The scan state lives outside the read loop, so strings, escapes and nesting
                    // carry correctly across chunk boundaries. A marker split between two chunks
                    // is found on the next read, because indexOf runs on the whole buffer.
                    var routerStart = -1
                    var idx = 0
                    var depth = 0
                    var inStr = false
                    var esc = false
                    // Stops reading as soon as the routerResponse object has been closed
                    do {
                        val n = reader.read(chunk)
                        if (n < 0) break
                        buf.append(chunk, 0, n)
                        if (routerStart < 0) {
                            val hit = buf.indexOf(routerMarker)
                            if (hit >= 0) {
                                idx = hit + routerMarker.length - 1
                                routerStart = idx
                            }
                        }
                        if (routerStart >= 0) {
                            var closed = false
                            while (idx < buf.length) {
                                val c = buf[idx]
                                if (esc) { esc = false }
                                else if (c == '\\' && inStr) { esc = true }
                                else if (c == '"') { inStr = !inStr }
                                else if (!inStr && c == '{') depth++
                                else if (!inStr && c == '}') { depth--; if (depth == 0) { idx++; closed = true; break } }
                                idx++
                            }
                            if (closed) break
                        }
                    } while (buf.length < 1_200_000)
                    buf.toString()
                }
            } finally {
                response.close()
            }
            if (html.isNullOrEmpty() || !html.contains("routerResponse")) return null
            // A plausible embedded JSON route is preferred. When it carries no coordinates of its
            // own, it gets the ones from the page URL.
            parseEmbeddedRouteJson(html)?.let { embedded ->
                val embeddedRoute = embedded.result
                if (embeddedRoute != null && embeddedRoute.isPlausibleRoute()) {
                    val located = if (!embedded.hasCoordinates && routePage != null) embedded.copy(coordRoutePageA = routePage.fromLat, coordRoutePageLonA = routePage.fromLon, coordRoutePageB = routePage.toLat, coordRoutePageLonB = routePage.toLon) else embedded
                    return located.copy(hasRouterResponse = true, routePageVerified = true)
                }
            }
            // The regex fallback searches only from the first routerResponse occurrence onward.
            val search = html.substring(html.indexOf("routerResponse"))
            // Without a configured distance regex this path gives up, even though extractDistance
            // also has built-in patterns.
            val distance = if (distanceRegex.pattern.isEmpty()) return null else extractDistance(search)
            val duration = durationRegex.find(search)?.groupValues?.get(1)?.toDoubleOrNull() ?: 0.0
            val traffic = trafficRegex.find(search)?.groupValues?.get(1)?.toDoubleOrNull() ?: 0.0
            var startLat = 0.0
            var startLon = 0.0
            var endLat = 0.0
            var endLon = 0.0
            // The configured point regex must capture latitude in group 1 and longitude in group
            // 2. The first match is taken as the start and the last as the end, and fewer than two
            // matches leave all four at zero.
            val points = pointsRegex
            if (points.pattern.isNotEmpty()) {
                val pts = points.findAll(search).toList()
                if (pts.size >= 2) {
                    startLat = pts[0].groupValues[1].toDoubleOrNull() ?: 0.0
                    startLon = pts[0].groupValues[2].toDoubleOrNull() ?: 0.0
                    endLat = pts[pts.size - 1].groupValues[1].toDoubleOrNull() ?: 0.0
                    endLon = pts[pts.size - 1].groupValues[2].toDoubleOrNull() ?: 0.0
                }
            }
            // A start latitude of exactly 0.0 is read as "not found" and replaced by the
            // route-page coordinates.
            if (startLat == 0.0 && routePage != null) {
                startLat = routePage.fromLat
                startLon = routePage.fromLon
                endLat = routePage.toLat
                endLon = routePage.toLon
            }
            if (distance > 0) {
                // Example: distance 12500, duration 900 and traffic 1200 give 12.5 km, then 20 min
                // from traffic, then 15 min from duration; a zero in either duration is filled
                // from the other.
                val parsed = YandexRouteResult(distance / 1000.0, (if (traffic > 0) traffic else duration) / 60.0, (if (duration > 0) duration else traffic) / 60.0)
                if (parsed.isPlausibleRoute()) return WvRouteDiagnostic(parsed, "", hasRouterResponse = true, coordRoutePageA = startLat, coordRoutePageLonA = startLon, coordRoutePageB = endLat, coordRoutePageLonB = endLon, routePageVerified = true)
                Log.w(TAG, "OkHttp SSR: regex result invalid (${parsed.distanceKm}км / ${parsed.durationMin}мин)")
                return null
            }
        } catch (_: Exception) { }
        return null
    }

    /**
     * Checks each routerResponse occurrence in page order and returns the first one that yields a
     * route summary. Occurrences that are not balanced, not valid JSON, or have no route or
     * summary are skipped. No plausibility check is done here; fetchRouteHtml applies it to the
     * result.
     */
    fun parseEmbeddedRouteJson(html: String): WvRouteDiagnostic? {
        return try {
            var searchFrom = 0
            while (true) {
                val markerIdx = html.indexOf("\"routerResponse\":{", searchFrom)
                if (markerIdx == -1) break
                searchFrom = markerIdx + "\"routerResponse\":{".length
                val openIdx = markerIdx + "\"routerResponse\":{".length - 1
                val json = if (openIdx >= 0 && openIdx < html.length && html[openIdx] == '{') {
                    var depth = 0
                    var inStr = false
                    var esc = false
                    var endIdx = -1
                    for (i in openIdx until html.length) {
                        val ch = html[i]
                        if (esc) { esc = false; continue }
                        if (ch == '\\' && inStr) { esc = true; continue }
                        if (ch == '"') { inStr = !inStr; continue }
                        if (!inStr) {
                            if (ch == '{') depth++
                            if (ch == '}') { depth--; if (depth == 0) { endIdx = i; break } }
                        }
                    }
                    // An object that never closes gives null, and the loop moves on to the next
                    // occurrence.
                    if (endIdx > 0) html.substring(openIdx, endIdx + 1) else null
                } else null
                if (json == null) continue
                val obj = try { JSONObject(json) } catch (e: Exception) { continue }
                val routes = obj.optJSONObject("data")?.optJSONArray("routes")
                // The route is taken from data.routes[0], then from routes[0], then from the
                // object itself when it has a distance key.
                val route = if (routes != null && routes.length() > 0) routes.getJSONObject(0)
                    else obj.optJSONArray("routes")?.takeIf { it.length() > 0 }?.getJSONObject(0)
                    ?: obj.takeIf { it.has("distance") }
                if (route != null) {
                    val summary = extractRouteSummary(route) ?: continue
                    val distance = summary.distanceMeters
                    val duration = summary.durationSec
                    val traffic = summary.durationInTrafficSec
                    val pointsRx = pointsRegex
                    var startLat = 0.0
                    var startLon = 0.0
                    var endLat = 0.0
                    var endLon = 0.0
                    if (pointsRx.pattern.isNotEmpty()) {
                        // Coordinates are matched only inside the extracted routerResponse JSON,
                        // not in the rest of the page.
                        val points = pointsRx.findAll(json).toList()
                        if (points.size >= 2) {
                            startLat = points[0].groupValues[1].toDoubleOrNull() ?: 0.0
                            startLon = points[0].groupValues[2].toDoubleOrNull() ?: 0.0
                            endLat = points[points.size - 1].groupValues[1].toDoubleOrNull() ?: 0.0
                            endLon = points[points.size - 1].groupValues[2].toDoubleOrNull() ?: 0.0
                        }
                    }
                    return WvRouteDiagnostic(YandexRouteResult(distance / 1000.0, duration / 60.0, traffic / 60.0), "", coordRoutePageA = startLat, coordRoutePageLonA = startLon, coordRoutePageB = endLat, coordRoutePageLonB = endLon)
                }
            }
            null
        } catch (_: Exception) { null }
    }

    /**
     * Works only from the configured regexes and returns null unless a distance regex is set and
     * finds a positive distance. Durations are in seconds and default to 0 when their regex is
     * missing or does not match; with both at 0 the minutes are 0, so isPlausibleRoute rejects the
     * result and null is returned.
     */
    fun parseRouterText(text: String): WvRouteDiagnostic? {
        val i = text.indexOf("routerResponse"); if (i == -1) return null; val s = text.substring(i)
        if (distanceRegex.pattern.isEmpty()) return null
        val distance = extractDistance(s); if (distance <= 0) return null
        val durationRx = durationRegex
        val trafficRx = trafficRegex
        val duration = if (durationRx.pattern.isNotEmpty()) durationRx.find(s)?.groupValues?.get(1)?.toDoubleOrNull() ?: 0.0 else 0.0
        val traffic = if (trafficRx.pattern.isNotEmpty()) trafficRx.find(s)?.groupValues?.get(1)?.toDoubleOrNull() ?: 0.0 else 0.0
        val result = YandexRouteResult(distance / 1000.0, (if (traffic > 0) traffic else duration) / 60.0, (if (duration > 0) duration else traffic) / 60.0)
        return if (result.isPlausibleRoute()) WvRouteDiagnostic(result, "") else null
    }

    /**
     * Accepts distances above 0.3 km and up to 500 km, with positive minutes and at most 3 km per
     * minute. For example, 12.5 km in 15 min (0.83) passes, while 400 km in 60 min (6.7) is
     * rejected.
     */
    fun YandexRouteResult.isPlausibleRoute(): Boolean {
        if (distanceKm <= 0.3 || durationMin <= 0.0 || distanceKm > 500.0) return false
        return !(durationMin > 0 && distanceKm / durationMin > 3.0)
    }

    fun mergeConfig(next: ConfigResult): ConfigResult {
        // A blank jsSsrCode in the incoming config keeps the previous one, so a config
        // without a script never erases a loaded script.
        val nextScript = next.jsSsrCode.takeIf { it.isNotBlank() } ?: config?.jsSsrCode.orEmpty()
        // When the script is unchanged the incoming object itself is returned; otherwise a copy
        // carrying the kept script is made.
        return if (nextScript == next.jsSsrCode) next else next.withJsSsrCode(nextScript)
    }

    /**
     * Listeners are notified last, so they already see the merged config.
     */
    fun applyConfig(next: ConfigResult) {
        config = mergeConfig(next)
        readCloudGateway(config)
        notifyConfigListeners()
    }

    /**
     * Sends a HEAD request to the base URL and ignores the outcome. lastProbeTime is updated
     * before sending, so a failed request still counts toward the 15-second limit.
     */
    fun pingBaseUrl() {
        val url = config?.baseUrl ?: return
        val now = System.currentTimeMillis()
        if (now - lastProbeTime < 15_000) return
        lastProbeTime = now
        try {
            val request = Request.Builder().url(url)
                .head()
                .header("User-Agent", config?.desktopUa ?: "")
                .header("Accept-Language", "ru-RU,ru;q=0.9")
                .build()
            probeClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) { }
                override fun onResponse(call: Call, response: Response) { response.close() }
            })
        } catch (_: Exception) { }
    }

    fun readCloudGateway(next: ConfigResult?) {
        try {
            val gateway = JSONObject(next?.featuresJson ?: "").optJSONObject("cloud_gateway")
            if (gateway != null) {
                val mode = gateway.optString("mode", "")
                mode?.isBlank()
            }
        } catch (_: Exception) { }
    }

    fun hasBaseUrl(): Boolean = !config?.baseUrl.isNullOrEmpty()
    fun hasRuntimeJs(): Boolean = !config?.jsSsrCode.isNullOrBlank()
    /**
     * Usable means both a non-empty base URL and a non-blank runtime script.
     */
    fun hasUsableLocalConfig(): Boolean = hasBaseUrl() && hasRuntimeJs()

    /**
     * All three must hold: the session has not finished, it is still the active request by
     * identity, and its batch is the newest one.
     */
    fun isCurrent(session: PageLoadSession): Boolean =
        !session.finished.get() && activeRequest.get() === session && latestBatchId.get() == session.batchId

    /** Whether routes are priced: a base URL and the runtime script are loaded, and the device has paid access. */
    fun hasPrice(): Boolean = hasUsableLocalConfig() &&
        appContext?.let { CityContextStore.hasActiveAccess(it, S8Api.getDeviceId(it)) } == true

    /**
     * Follows the hidden WebView's page events for the current session they belong to: the URLs
     * the page requests are collected, and the first that matches the config's route patterns
     * starts the in-page route fetch; a finished page runs the runtime script (SsrParseCoroutine);
     * a main-frame error or a renderer exit ends the session. Other sessions' events are dropped.
     */
    fun handleWebViewEvent(event: PageEvent) {
        // Events without load info, events from another session, and events for a session that is
        // no longer current are dropped here.
        val session = activeRequest.get()?.takeIf { it.sessionId == event.load?.sessionId && isCurrent(it) } ?: return
        event.load?.let { session.lastSeenAt = it.seenAt }
        when (event) {
            is PageStarted -> session.seenUrls.add(event.url)
            is ResourceObserved -> {
                session.seenUrls.add(event.url)
                // routePatterns is a comma-separated list of substrings; a URL matches if it
                // contains any of them.
                val patterns = config?.routePatterns.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
                // addIfAbsent ignores repeats, and the size check means only the first distinct
                // matching URL posts the dispatcher; later matches are only recorded.
                if (patterns.any { event.url.contains(it) } && session.capturedRouteUrls.addIfAbsent(event.url) && session.capturedRouteUrls.size == 1) {
                    mainHandler.post(RunnableDispatcher(session, 4))
                }
            }
            is PageFinished -> {
                val script = config?.jsSsrCode.orEmpty()
                // Each PageFinished launches its own parse coroutine, so a page that finishes more
                // than once is parsed more than once.
                if (script.isNotBlank()) scope.launch { SsrParseCoroutine(session, script).run() }
            }
            is PageError -> {
                session.methods.add(MethodAttempt("webview", false, event.text.take(40)))
                // A load error ends the session with done=true, which clears and stops the route;
                // a renderer exit below only detaches it.
                finishRequest(session, null, "webview_load_failed", done = true, resumeCaller = true)
            }
            is RendererGone -> finishRequest(session, null, "renderer gone", done = false, resumeCaller = true)
        }
    }

    /**
     * Produces one key=value line for logs. pageReady requires the READY state, a positive
     * generation, and the host session equal to that generation.
     */
    fun diagnostics(): String {
        val configState = if (config != null) "cfg" else "none"
        val state = webViewHost.state()
        val baseUrl = config?.baseUrl ?: ""
        val configVersion = config?.configVersion ?: ""
        val policy = currentRoutePolicy().name
        val runtime = hasRuntimeJs()
        val generation = state.generation
        val pageReady = state.state == WebViewState.READY && generation > 0L && state.session == generation
        return "baseUrl=$baseUrl configVersion=$configVersion policy=$policy runtime=$runtime config=$configState" +
            " fetch=$fetchStatus@$lastFetchTime webView=${state.state} generation=$generation pageReady=$pageReady" +
            " webViewAttach=${state.attachInfo} readyAt=${state.readyAt} session=${state.sessionId ?: 0L} recoveryWarmup=$recoveryStatus"
    }

    /**
     * There are three paths. With a base URL already loaded, only the WebView is warmed. With a
     * cached config, that config is applied, the WebView is warmed and a background load follows.
     * With neither, only a background load is started here.
     */
    fun initialize(service: Context) {
        if (hasBaseUrl()) { startWebViewWarmup(service); return }
        val cached = ConfigCache.loadConfig(service)
        if (cached != null && cached.baseUrl.isNotEmpty()) {
            config = mergeConfig(cached); notifyConfigListeners()
            startWebViewWarmup(service)
            Thread(ConfigLoadTask(service, 0)).start(); return
        }
        Log.w(TAG, "init: no cache, loading from server first")
        Thread(ConfigLoadTask(service, 1)).start()
    }

    fun startWebViewWarmup(service: Context) {
        appContext = service.applicationContext
        scope.launch { ensureWebViewReady(service) }
    }

    /**
     * Does nothing while the host reports READY; otherwise it clears warmupReady and launches a
     * hard recovery.
     */
    fun ensureWebViewReady(context: Context) {
        if (webViewHost.state().state == WebViewState.READY) return
        Log.w(TAG, "WebView dead, recreating")
        appContext = context.applicationContext
        warmupReady.set(false)
        scope.launch { hardRecover(context, "ensure") }
    }

    /**
     * Order matters. A rate-limited background refresh runs only when a script already exists. If
     * the script is missing and ensureRuntime is set, this suspends for a full server load. A
     * WebView is then created if it is not READY, with failure only logged. The result says
     * whether a runtime script is now present.
     */
    suspend fun prepareForRoute(context: Context, ensureRuntime: Boolean = true): Boolean {
        appContext = context.applicationContext
        if (hasRuntimeJs()) refreshConfig(context)
        if (ensureRuntime && !hasRuntimeJs()) {
            FileLogger.warning(TAG, "prepareForRoute: runtime missing, refreshing config")
            loadConfigFromServer(context)
        }
        if (webViewHost.state().state != WebViewState.READY) {
            FileLogger.warning(TAG, "prepareForRoute: WebView not alive, init/recreate")
            webViewHost.ensureWebView(context, config?.desktopUa.orEmpty()).onFailure { e ->
                FileLogger.warning(TAG, "webview_host_prepare_failed:${e.javaClass.simpleName}")
            }
        }
        pingBaseUrl()
        return hasRuntimeJs()
    }

    /**
     * A recovery is reused when the host is READY on the generation that the last recovery
     * produced and that recovery was under 15 seconds ago. For example, a recovery at t=0 giving
     * generation 7 is reused at t=10 s but redone at t=16 s. Otherwise the active session is
     * detached, state is reset, the WebView is prewarmed and the base page is fetched.
     */
    suspend fun hardRecover(context: Context, reason: String): Boolean {
        appContext = context.applicationContext
        val now = System.currentTimeMillis()
        val beforeState = webViewHost.state()
        val lastRecoveredGeneration = webViewGeneration.get()
        val currentGeneration = beforeState.generation
        if (beforeState.state == WebViewState.READY && currentGeneration > 0 && beforeState.session == currentGeneration &&
            lastRecoveredGeneration > 0 && currentGeneration == lastRecoveredGeneration &&
            now - lastRecoveryTime.get() in 0..14_999) {
            recoveryStatus = "pending_reused@generation=$currentGeneration"
            FileLogger.debug(TAG, "webview_hard_recovery_reused_pending reason=$reason generation=${beforeState.generation}")
            return true
        }
        activeRequest.get()?.let { finishRequest(it, null, "recreate_for_recovery", done = false, resumeCaller = true) }
        resetState()
        val beforeGeneration = webViewHost.state().generation
        val prewarmed = webViewHost.prewarm(context.applicationContext, config?.desktopUa.orEmpty(), reason).getOrElse { e ->
            FileLogger.warning(TAG, "webview_hard_recovery_failed:${e.javaClass.simpleName}")
            return false
        }
        // Generation and time are recorded as soon as the prewarm succeeds, before the page fetch,
        // so the reuse window starts even if that fetch later fails.
        webViewGeneration.set(prewarmed.generation)
        lastRecoveryTime.set(now)
        val result = webViewHost.fetchPage(context.applicationContext, config?.desktopUa.orEmpty(), config?.baseUrl.orEmpty(), 2000)
        if (result.isSuccess) {
            warmupReady.set(true)
            recoveryStatus = "page_finished@generation=${prewarmed.generation}"
            FileLogger.warning(TAG, "webview_hard_recovery_ready reason=$reason generation=$beforeGeneration->${prewarmed.generation}")
            return true
        }
        val error = result.exceptionOrNull()?.message.orEmpty()
        // On a prewarm timeout while the host is READY, it waits a further 1500 ms for the page to
        // finish before counting the recovery as failed.
        if (webViewHost.state().state == WebViewState.READY && error == "webview_prewarm_timeout") {
            if (webViewHost.awaitPageFinished(prewarmed.generation, 1500)) {
                warmupReady.set(true)
                recoveryStatus = "page_finished_after_grace@generation=${prewarmed.generation}"
                FileLogger.warning(TAG, "webview_hard_recovery_ready_after_grace reason=$reason generation=$beforeGeneration->${prewarmed.generation}")
                return true
            }
        }
        recoveryStatus = "failed:$error"
        FileLogger.warning(TAG, "webview_hard_recovery_warmup_failed reason=$reason generation=$beforeGeneration->${prewarmed.generation} error=$error")
        return false
    }

    /**
     * Unless forced, this skips when the cache age reported by ConfigCache is at most 10 minutes
     * or the last fetch was within 10 minutes. For example, a cache 11 minutes old with a fetch 4
     * minutes ago is still skipped. compareAndSet lets only one refresh thread start.
     */
    fun refreshConfig(context: Context, forceRefresh: Boolean = false) {
        if (!forceRefresh && ConfigCache.getCacheAge(context) <= 10 * 60 * 1000L) return
        val now = System.currentTimeMillis()
        if (!forceRefresh && lastFetchTime > 0 && now - lastFetchTime <= 10 * 60 * 1000L) return
        if (fetchInProgress.compareAndSet(false, true)) Thread(ConfigRefreshTask(context, forceRefresh)).start()
    }

    /**
     * The cached config is applied first, so callers have something to use during the network
     * fetch. The result is true when the fetched config carries a script, or when the fetch failed
     * but the local config has both a base URL and a script.
     */
    suspend fun loadConfigFromServer(context: Context): Boolean = configMutex.withLock {
        val cached = ConfigCache.loadConfig(context)
        if (cached != null && cached.baseUrl.isNotEmpty()) {
            config = mergeConfig(cached)
            if (!hasRuntimeJs()) {
                FileLogger.warning(TAG, "config_cache_without_runtime_js")
            }
            notifyConfigListeners()
        }
        val fetched = withContext(Dispatchers.IO) { ConfigCache.fetchFromServer(context) }
        lastFetchTime = System.currentTimeMillis()
        var usable = true
        if (fetched != null && fetched.baseUrl.isNotEmpty()) {
            config = mergeConfig(fetched)
            fetchStatus = if (hasRuntimeJs()) "ok_runtime_js" else "ok_without_runtime_js"
            notifyConfigListeners()
            usable = hasRuntimeJs()
        } else {
            fetchStatus = if (hasUsableLocalConfig()) "failed_using_local_cache" else "failed"
            if (hasUsableLocalConfig()) {
                FileLogger.warning(TAG, "config_fetch_failed_using_local_cache")
                Log.w(TAG, "Config fetch failed from server (async), using local cache/bootstrap")
            } else {
                FileLogger.warning(TAG, "НЕТ СВЯЗИ С СЕРВЕРОМ: config fetch failed")
                Log.e(TAG, "Config fetch failed from server (async), no usable local config")
                usable = false
            }
        }
        usable
    }

    /**
     * Starting a search makes it the newest batch and ends any active session as superseded. Each
     * address list is trimmed, stripped of blanks, and kept only with at least two points, and
     * lists equal when joined with "|" and lowercased count once. Variants are tried in order. The
     * first route that checkRoute does not reject is returned, where a non-blank string from
     * checkRoute means rejection. Otherwise the last result is returned with every attempt listed.
     */
    suspend fun searchVariants(addresses: List<List<String>>, budgetMs: Long?, checkRoute: ((WvRouteDiagnostic, List<String>) -> String?)?): WvRouteDiagnostic {
        val batchId = batchCounter.incrementAndGet()
        latestBatchId.set(batchId)
        activeRequest.get()?.let { finishRequest(it, null, "superseded", done = true, resumeCaller = true) }
        val variants = addresses.map { address -> address.map { it.trim() }.filter { it.isNotEmpty() } }.filter { it.size >= 2 }.distinctBy { it.joinToString("|").lowercase(Locale.ROOT) }
        if (variants.isEmpty()) return WvRouteDiagnostic(null, "нужно минимум 2 точки")
        val methods = mutableListOf<MethodAttempt>()
        val deadline = budgetMs?.let { System.currentTimeMillis() + it }
        var lastResult: WvRouteDiagnostic? = null
        for ((index, variant) in variants.withIndex()) {
            val remaining = deadline?.let { it - System.currentTimeMillis() }
            // The loop stops once 100 ms or less of the budget remain, recording a timeout for
            // that variant.
            if (remaining != null && remaining <= 100) { methods.add(MethodAttempt("variant${index + 1}", false, "timeout")); break }
            if (batchId != latestBatchId.get()) return WvRouteDiagnostic(null, "superseded", methods = methods + MethodAttempt("route", false, "superseded"))
            // Shares the remaining budget so that later variants still get a slot
            val budget = if (remaining != null) {
                // Example: 6000 ms left with 3 variants gives reserve 1500 and cap 3000, so the
                // slot is 3000. With 1200 ms and 2 left, the reserve is 800 and the cap 400, which
                // is raised to 700. The last variant, or any budget under 900 ms, gets all that
                // remains.
                var slot = remaining
                val variantsLeft = variants.size - index
                if (slot <= 0L) {
                    slot = 0L
                } else if (variantsLeft > 1 && slot >= 900L) {
                    val reserve = (slot / 3L).coerceIn(800L, 1500L)
                    val cap = minOf(if (variantsLeft >= 3) 3000L else 3500L, slot - reserve)
                    slot = maxOf(cap, minOf(slot, 700L))
                }
                slot
            } else budgetMs
            val baseConfig = config
            val diagnostic = if (baseConfig == null || baseConfig.baseUrl.isEmpty()) {
                WvRouteDiagnostic(null, "конфиг не загружен")
            } else if (hasRuntimeJs()) {
                val points = variant.map { it.trim() }.filter { it.isNotEmpty() }
                if (points.size < 2) {
                    WvRouteDiagnostic(null, "нужно минимум 2 точки")
                } else {
                    // Each point is URL-encoded and joined with "~". The base URL is followed
                    // directly by "?", so it must not already contain a query.
                    val routeText = points.joinToString("~") { URLEncoder.encode(it, "UTF-8") }
                    resolveRoute(baseConfig.baseUrl + "?rtext=" + routeText + "&rtt=auto", budget, batchId)
                }
            } else {
                WvRouteDiagnostic(null, "y2_runtime_unavailable", methods = listOf(MethodAttempt("y2", false, "no runtime js")))
            }
            val variantNumber = index + 1
            lastResult = diagnostic
            val route = diagnostic.result
            if (route != null) {
                val rejection = checkRoute?.invoke(diagnostic, variant)?.trim() ?: ""
                if (rejection.isEmpty()) {
                    val label = diagnostic.methods.firstOrNull { it.succeeded }?.name ?: "variant"
                    val summary = String.format("v%d %.1fкм %.0fмин", variantNumber, route.distanceKm, route.durationInTrafficMin)
                    methods.add(MethodAttempt(label, true, summary))
                    // Batch-level entries come before the lookup's own, and entries with the same
                    // key() keep only their first occurrence.
                    return diagnostic.copy(methods = (methods + diagnostic.methods).distinctBy { it.key() }, variantIndex = variantNumber, variantAddresses = variant)
                }
                methods.add(MethodAttempt("variant$variantNumber", false, rejection.take(40)))
                // A rejected route is kept as lastResult together with the rejection message, so
                // it is still what is returned if no later variant succeeds.
                lastResult = diagnostic.copy(errorMessage = rejection, variantIndex = variantNumber, variantAddresses = variant)
            } else {
                // The reason falls back from failureSummary, to errorMessage, to "нет маршрута".
                var reason = diagnostic.failureSummary()
                if (reason.isEmpty()) {
                    reason = diagnostic.errorMessage
                    if (reason.isEmpty()) reason = "нет маршрута"
                }
                methods.add(MethodAttempt("variant$variantNumber", false, reason.take(40)))
            }
        }
        return (lastResult ?: WvRouteDiagnostic(null, "маршрут не найден")).copy(methods = methods)
    }

    /**
     * Cookies for the route URL are read on the main thread. Without a quick timeout, a full page
     * fetch runs first and a hit returns without touching the WebView. With one, that fetch is
     * instead raced against the WebView. The superseded check is repeated after taking routeMutex,
     * because a newer batch may begin while this one waits for the lock.
     */
    suspend fun resolveRoute(routeUrl: String, quickTimeout: Long?, batchId: Long): WvRouteDiagnostic {
        val quick = quickTimeout != null
        val methods = CopyOnWriteArrayList<MethodAttempt>()
        val cookies = withContext(Dispatchers.Main) { CookieManager.getInstance().getCookie(routeUrl) ?: "" }
        if (quick) {
            FileLogger.debug(TAG, "okhttp-ssr race → WebView (fastMode=true)")
        } else {
            val ssr = withContext(Dispatchers.IO) { fetchRouteHtml(routeUrl, cookies, false) }
            val ssrRoute = ssr?.result
            if (ssr != null && ssrRoute != null) {
                methods.add(MethodAttempt("okhttp-ssr", true, String.format("%.1fкм %.0fмин", ssrRoute.distanceKm, ssrRoute.durationInTrafficMin)))
                return ssr.copy(methods = methods.toList())
            }
            methods.add(MethodAttempt("okhttp-ssr", false, "нет RR"))
            FileLogger.debug(TAG, "okhttp-ssr miss → WebView (fastMode=false)")
        }
        if (batchId != latestBatchId.get()) return WvRouteDiagnostic(null, "superseded", methods = methods + MethodAttempt("route", false, "superseded"))
        return routeMutex.withLock {
            if (batchId != latestBatchId.get()) {
                return@withLock WvRouteDiagnostic(null, "superseded", methods = methods + MethodAttempt("route", false, "superseded"))
            }
            suspendCancellableCoroutine<WvRouteDiagnostic> { continuation ->
                val session = PageLoadSession(
                    requestCounter.incrementAndGet(), batchId, routeUrl, quick, continuation, methods,
                    CopyOnWriteArrayList<String>(), CopyOnWriteArrayList<String>(), AtomicBoolean(false),
                )
                session.cookies = cookies
                // The generation is captured so that finishRequest later stops or detaches the
                // WebView that served this session.
                session.generation = webViewHost.state().generation
                activeRequest.set(session)
                val deadlineTask = TimeoutTask(session, quick)
                mainHandler.postDelayed(deadlineTask, quickTimeout ?: 15000L)
                session.deadlineTask = deadlineTask
                val fallbackTask = CallbackRunnable(session, 2)
                // The fallback fires 250 ms before the deadline but never sooner than 300 ms. For
                // example, quickTimeout 3000 gives 2750 ms and 400 gives 300 ms; non-quick lookups
                // use 9000 ms, against a 15000 ms deadline.
                val fallbackDelay = if (quick) ((quickTimeout ?: 2000L) - 250L).coerceAtLeast(300L) else 9000L
                mainHandler.postDelayed(fallbackTask, fallbackDelay)
                session.timeoutTask = fallbackTask
                continuation.invokeOnCancellation(CancellationHandler(session, 1))
                if (quick) {
                    scope.launch {
                        val raced = fetchRouteHtml(routeUrl, cookies, true)
                        // The raced page result ends the session only if it found a route and the
                        // session is still current, so it cannot overwrite a newer lookup.
                        if (raced?.result != null && isCurrent(session)) {
                            finishRequest(session, raced, "", done = true, resumeCaller = true)
                        }
                    }
                }
                // The WebView is made ready and the session's cookies refreshed before the route page loads.
                scope.launch { prepareWebView(session, routeUrl); if (isCurrent(session)) webViewHost.loadRoute(session, routeUrl) }
            }
        }
    }

    /**
     * Blanks the runtime script but keeps the rest of the config, so hasRuntimeJs is false and
     * lookups fail until a config with a script arrives.
     */
    fun resetConfig() { config = config?.withJsSsrCode(""); cancelActiveRequest() }

    fun cancelActiveRequest() {
        activeRequest.get()?.let { finishRequest(it, null, "cancelled", done = true, resumeCaller = true) }
        // Ends the active session as cancelled and separately launches StopLoadingJob on the
        // scope.
        scope.launch(block = StopLoadingJob())
    }

    /**
     * The finished compareAndSet turns every call after the first into a no-op. The first call
     * removes both timers and clears activeRequest only if it still holds this session. WebView
     * cleanup runs asynchronously, and then the caller is resumed with a result enriched with the
     * session's tallies.
     */
    fun finishRequest(req: PageLoadSession, resumeResult: WvRouteDiagnostic?, errorReason: String, done: Boolean, resumeCaller: Boolean) {
        if (!req.finished.compareAndSet(false, true)) return
        req.timeoutTask?.let(mainHandler::removeCallbacks); req.deadlineTask?.let(mainHandler::removeCallbacks)
        activeRequest.compareAndSet(req, null)
        // done clears the session's page and stops the route on the captured generation; otherwise
        // the route is only detached.
        if (done) scope.launch { clearRouteSession(req); webViewHost.stopRoute(req.generation) } else scope.launch { webViewHost.detachRoute(req.generation) }
        // The isActive check skips resuming a continuation that has already been cancelled or
        // resumed.
        if (resumeCaller && req.continuation.isActive) {
            val result = resumeResult ?: WvRouteDiagnostic(null, errorReason)
            // resumeResult's error is used when it is non-blank; otherwise errorReason is. For
            // example, a null resumeResult with "cancelled" resumes with "cancelled".
            val error = resumeResult?.errorMessage?.ifBlank { errorReason }.orEmpty().ifBlank { errorReason }
            val lastRouteUrl = req.capturedRouteUrls.lastOrNull()
            // The shown URL is the host plus at most 60 characters of path from the last captured
            // route URL, or the first 60 characters of the raw text when it does not parse as a
            // URL.
            val currentUrl = if (lastRouteUrl != null) {
                try {
                    val url = URL(lastRouteUrl)
                    var host = url.host ?: ""
                    val path = url.path?.take(60) ?: ""
                    if (path.isNotEmpty()) host += path
                    host
                } catch (e: Exception) {
                    lastRouteUrl.take(60)
                }
            } else null
            // The session's methods list replaces any methods in resumeResult. Coordinates from
            // resumeResult win only when non-zero, and otherwise the session's own values are
            // used.
            val diagnostic = result.copy(
                errorMessage = error,
                capturedUrls = req.seenUrls.size,
                capturedRouteUrls = req.capturedRouteUrls.size,
                sampleUrls = req.seenUrls.take(8),
                currentUrl = currentUrl ?: "",
                methods = req.methods.toList(),
                hasRouterResponse = req.hasRouterResponse || resumeResult?.hasRouterResponse == true,
                coordRoutePageA = resumeResult?.coordRoutePageA?.takeIf { it != 0.0 } ?: req.startLat,
                coordRoutePageLonA = resumeResult?.coordRoutePageLonA?.takeIf { it != 0.0 } ?: req.startLon,
                coordRoutePageB = resumeResult?.coordRoutePageB?.takeIf { it != 0.0 } ?: req.endLat,
                coordRoutePageLonB = resumeResult?.coordRoutePageLonB?.takeIf { it != 0.0 } ?: req.endLon,
            )
            req.continuation.resume(diagnostic)
        }
    }
}
