package ru.landador.service

import accessibility.screen.AccessibilityServiceTracker
import accessibility.screen.ConfigLoader
import accessibility.screen.ConfigRefresher
import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.webkit.WebView
import android.widget.TextView
import app.fare.FareCalculator
import app.fare.Tariff
import app.orderhistory.NodeInfoWithBounds
import app.pricing.CityContext
import app.webview.ApiTarget
import app.webview.ConfigCache
import app.webview.WebViewHost
import app.webview.YandexWebViewRouter
import backend.BackendStandIn
import kotlinx.coroutines.async
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import ru.landador.service.YandexProAccessibilityService.ScreenRead
import ru.s8.price.DebugActivity
import ru.s8.price.MainActivity
import ru.s8.price.R
import ru.s8.price.database.OrderDatabase
import java.io.File
import java.time.Duration

/**
 * The price service over the driver app's screen, built as an accessibility node tree: an order card
 * is routed by the backend stand-in, priced and shown with its verdict and stored; the ride's end
 * stores the fact; another screen hides the card and tells the main screen; no route shows the error.
 * The driver's city brings its offline address pack, which places a bare pickup; the cloud gateway's
 * coordinates feed the route, and its failure falls back, or in the paid coordinate mode fails the route.
 */
@RunWith(RobolectricTestRunner::class)
class PriceServiceTest {

    private val ctx = RuntimeEnvironment.getApplication()
    private val server = BackendStandIn().start()
    private val states = ArrayList<Boolean>()
    private val rejects = ArrayList<String>()
    private lateinit var service: YandexProAccessibilityService

    @Before
    fun connect() {
        ApiTarget.server = server.url
        // The web router runs first, as in the app, on the stand-in config.
        YandexWebViewRouter.applyConfig(ConfigCache.parseConfig(File("stubs/backend/config.json").readText()))
        testsupport.signIn("code-8")
        testsupport.grantPaidAccess()
        testsupport.bindRoomInvalidationService()
        testsupport.resetOrderDatabase()
        FareCalculator.tariffs["econom"] = Tariff("econom", "Эконом", 100.0, 20.0, 5.0, 2, 6.0, minPrice = 200.0)
        FareCalculator.currentCity = "Казань"
        ctx.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { states.add(i.getBooleanExtra("shown", false)) }
        }, IntentFilter(YandexProAccessibilityService.ACTION_OVERLAY_STATE_CHANGED))
        ctx.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { rejects.add(i.getStringExtra("route_reject_reason") ?: "") }
        }, IntentFilter(YandexProAccessibilityService.ACTION_Y3_ROUTE_INFO))
        service = Robolectric.setupService(YandexProAccessibilityService::class.java)
        YandexProAccessibilityService.instance = service
        service.cityContext = CityContext("Казань", "Казань", confirmed = true)
        service.showOverlay()
        settle { YandexProAccessibilityService.overlayShown }
    }

    @After
    fun stop() {
        YandexWebViewRouter.webViewHost.destroy()
        YandexProAccessibilityService.instance = null
        YandexProAccessibilityService.overlayShown = false
        YandexProAccessibilityService.hiddenByUser = false
        PriceSnapshotCache.clear()
        server.close()
        ApiTarget.server = null
    }

    /** The driver app's window: one node per text, top to bottom. */
    private fun root(vararg texts: String): AccessibilityNodeInfo {
        val root = AccessibilityNodeInfo.obtain().apply { packageName = "ru.yandex.taximeter" }
        texts.forEachIndexed { i, t ->
            shadowOf(root).addChild(AccessibilityNodeInfo.obtain().apply { text = t; setBoundsInScreen(Rect(0, 100 + 50 * i, 600, 140 + 50 * i)) })
        }
        return root
    }

    /** The driver app's screen as the service reads it. */
    private fun screen(vararg texts: String): ScreenRead {
        val nodes = ArrayList<NodeInfoWithBounds>()
        YandexProAccessibilityService.collectNodesWithBounds(root(*texts), nodes, 0)
        return ScreenRead("TYPE_WINDOW_STATE_CHANGED", nodes)
    }

    /** Runs the main looper until [done], its clock moving [stepMs] a round (the router's deadlines run on it). */
    private fun settle(stepMs: Long = 0, done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("not settled")
    }

    private fun onCard(id: Int): TextView? {
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return Shadow.extract<ShadowWindowManagerImpl>(wm).views.firstNotNullOfOrNull { it.findViewById<TextView>(id) }
    }

    private fun shown(id: Int): String = onCard(id)?.text?.toString() ?: ""

    private fun records() = runBlocking { OrderDatabase.getInstance(ctx).orderDao().recent(5) }

    /** After the service's config load, the stand-in config with the policy's cloud gateway on, [settings] over it. */
    private fun gatewayOn(vararg settings: Pair<String, Any>) {
        runBlocking { ConfigRefresher(service).run() }
        val config = JSONObject(File("stubs/backend/config.json").readText())
        val gateway = config.getJSONObject("pricing_policy").getJSONObject("cloud_gateway").put("enabled", true)
        settings.forEach { (key, value) -> gateway.put(key, value) }
        YandexWebViewRouter.applyConfig(ConfigCache.parseConfig(config.toString()))
    }

    private val order = arrayOf("Эконом", "1,5 км · 4 мин", "Откуда", "Казань, ул. Ленина, 5", "Куда", "Казань, аэропорт", "x1.2", "Принять")

    @Test
    fun orderCardIsPricedShownAndStoredThenTheRideEndStoresItsFact() {
        // Driver thresholds every priced route passes.
        ctx.getSharedPreferences("yareader_prefs", Context.MODE_PRIVATE).edit()
            .putFloat("threshold_green_rub_per_km", 0f).putFloat("threshold_green_rub_per_hour", 0f).commit()
        runBlocking { service.handleScreen(screen(*order)) }
        settle { records().isNotEmpty() && shown(R.id.verdict).isNotEmpty() }
        val record = records().first()
        assertEquals("Казань, ул. Ленина, 5", record.pointA)
        assertEquals("Казань, аэропорт", record.pointB)
        assertEquals(29.8, record.predictedDistanceKm, 0.3)
        assertEquals(record.predictedPrice.toString(), shown(R.id.overlay_text).filter { it.isDigit() })
        assertEquals(ctx.getString(R.string.overlay_verdict_good), shown(R.id.verdict))
        assertEquals("Эконом", shown(R.id.city_badge))
        // Thresholds the route cannot reach turn the shown verdict bad.
        ctx.getSharedPreferences("yareader_prefs", Context.MODE_PRIVATE).edit()
            .putFloat("threshold_red_rub_per_km", 1e6f).putFloat("threshold_green_rub_per_km", 1e6f).commit()
        settle { shown(R.id.verdict) == ctx.getString(R.string.overlay_verdict_bad) }
        // Another screen hides the card; the same order read again brings it back with its price.
        runBlocking { service.handleScreen(screen("Главное меню", "Баланс")) }
        settle(500) { !YandexProAccessibilityService.overlayShown }
        runBlocking { service.handleScreen(screen(*order)) }
        settle { shown(R.id.verdict) == ctx.getString(R.string.overlay_verdict_bad) }
        assertEquals(record.predictedPrice.toString(), shown(R.id.overlay_text).filter { it.isDigit() })

        runBlocking { service.handleScreen(screen("Стоимость поездки с учетом пробок", "520 ₽", "Оплата картой", "Завершить")) }
        settle { records().first().actualPrice != null }
        assertEquals(520, records().first().actualPrice)
        assertEquals("card", records().first().paymentMethod)
    }

    @Test
    fun anotherScreenHidesTheCardAndTellsTheMainScreenUnlessTheDriverKeepsIt() {
        val prefs = ctx.getSharedPreferences("yareader_prefs", Context.MODE_PRIVATE)
        // "Скрывать виджет вне экрана заказа" off: the card stays up.
        prefs.edit().putBoolean("hide_widget_outside_order_screen", false).commit()
        runBlocking { service.handleScreen(screen("Главное меню", "Баланс")) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(true, YandexProAccessibilityService.overlayShown)
        prefs.edit().putBoolean("hide_widget_outside_order_screen", true).commit()
        runBlocking { service.handleScreen(screen("Главное меню", "Баланс")) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(false, YandexProAccessibilityService.overlayShown)
        assertEquals(listOf(true, false), states)
    }

    @Test
    fun aCardShownAndHiddenBeforeItsFirstLayoutLeavesTheScreen() {
        val wm = Shadow.extract<ShadowWindowManagerImpl>(ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        val cards = wm.views.size
        // A service that shows its card and stops in the same turn of the main thread.
        val restarted = Robolectric.setupService(YandexProAccessibilityService::class.java)
        restarted.showOverlay()
        assertEquals(cards + 1, wm.views.size)
        restarted.onDestroy()
        assertEquals(cards, wm.views.size)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anUnpaidAccountGetsNoPriceAndNoStoredPrediction() {
        ctx.getSharedPreferences("s8_subscription_access", Context.MODE_PRIVATE).edit().putString("status", "expired").commit()
        runBlocking { service.handleScreen(screen(*order)) }
        settle { shown(R.id.overlay_text) == ctx.getString(R.string.action_hint_paybtn) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(ctx.getString(R.string.action_hint_paybtn), shown(R.id.overlay_text))
        // The hint's lines on the card hold all of it.
        val hint = onCard(R.id.overlay_text)!!
        assertTrue(hint.layout.height <= hint.height - hint.totalPaddingTop - hint.totalPaddingBottom)
        assertTrue(records().isEmpty())
        assertFalse(YandexWebViewRouter.hasPrice())
    }

    @Test
    fun stopOnTheMainScreenStopsReadingOrdersAndStartResumes() {
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "ru.s8.price/ru.landador.service.YandexProAccessibilityService")
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        AccessibilityServiceTracker.markConnected(service, "session")
        service.scope.launch { service.messageSink.process() }
        val orders = ArrayList<String>()
        ctx.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { orders.add(i.getStringExtra("point_a") ?: "") }
        }, IntentFilter(YandexProAccessibilityService.ACTION_ORDER_DETECTED))
        shadowOf(service).setRootInActiveWindow(root(*order))
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = "ru.yandex.taximeter" }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, main.btnStopService.visibility)
        main.btnStopService.performClick()
        assertEquals(View.VISIBLE, main.btnStartService.visibility)
        service.onAccessibilityEvent(event)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(orders.isEmpty())
        main.btnStartService.performClick()
        assertEquals(View.VISIBLE, main.btnStopService.visibility)
        service.onAccessibilityEvent(event)
        settle { orders.isNotEmpty() }
        assertEquals("Казань, ул. Ленина, 5", orders.single())
        // The restart's config load ends here, not in a later test that loads the config under the same lock.
        settle { main.scope.coroutineContext.job.children.none { it.isActive } }
    }

    @Test
    fun theDebugScreenShowsTheWebRoutesPriceAndTime() {
        Robolectric.buildActivity(DebugActivity::class.java).setup().use { controller ->
            runBlocking { service.handleScreen(screen(*order)) }
            settle { records().isNotEmpty() }
            val debug = controller.get()
            settle { debug.tvDebugYandexWvPrice.text.toString() == "Я2 цена: ${records().first().predictedPrice} ₽" }
            assertTrue(debug.tvDebugYandexWvRoute.text.toString(), Regex("мин · \\d+мс").containsMatchIn(debug.tvDebugYandexWvRoute.text))
        }
    }

    @Test
    fun anOrderWithoutARouteShowsTheError() {
        runBlocking { service.handleScreen(screen("Эконом", "Откуда", "Казань, ул. Ленина, 5", "Куда", "Нигде, ул. Никакая, 1", "Принять")) }
        // The web router waits out its budget, then the server route finds none either.
        settle(250) { shown(R.id.overlay_text) == ctx.getString(R.string.overlay_error_no_route) }
        assertTrue(records().none { it.pointB.startsWith("Нигде") })
        // The debug screen hears why: the web router's spent budget, as its classified code.
        assertEquals(listOf("timeout"), rejects)
    }

    @Test
    fun theDriversCityPackIsDownloadedAndResolvesPointAOffline() {
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(ctx.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER)
            .apply { latitude = 55.7961; longitude = 49.1064; accuracy = 20f; time = System.currentTimeMillis() })
        runBlocking { ConfigRefresher(service).run(); service.refreshCityContext("test") }
        settle { File(ctx.filesDir, "address-packs").walk().any { it.name == "geocoder.sqlite" } }
        // "Ленина, 5" names neither city nor street type, which no route page places; the Kazan pack has the street
        // 0.8 km from the driver, as the card's 1.5 km pickup allows.
        runBlocking { service.handleScreen(screen("Эконом", "1,5 км · 4 мин", "Откуда", "Ленина, 5", "Куда", "Казань, аэропорт", "x1.5", "Принять")) }
        settle { records().isNotEmpty() }
        assertEquals(29.8, records().first().predictedDistanceKm, 0.3)
    }

    @Test
    fun theGatewaysCoordinatesFeedTheRoute() {
        gatewayOn("mode" to "active", "use_coordinate_variants" to true, "min_confidence_for_coordinates" to 0.3)
        // The gateway places "Ленина, 5" at a third of its words: too little for its address, enough for its coordinates.
        runBlocking { service.handleScreen(screen("Эконом", "Откуда", "Ленина, 5", "Куда", "Казань, аэропорт", "Принять")) }
        settle { records().isNotEmpty() }
        assertEquals(29.8, records().first().predictedDistanceKm, 0.3)
    }

    @Test
    fun aFailedGatewayFallsBackUnpaidAndFailsTheRouteInThePaidCoordinateMode() {
        gatewayOn("mode" to "required", "url" to "https://api.pricing-app.example/v1/gateway/missing")
        ctx.getSharedPreferences("s8_subscription_access", Context.MODE_PRIVATE).edit().clear().commit()
        val card = screen("Эконом", "Откуда", "Казань, ул. Ленина, 5", "Куда", "Казань, аэропорт", "Принять")
        val parsed = service.stateStore.parseOrder(YandexProAccessibilityService.buildCandidates(card.nodes))
        // The WebView plays its part: the router makes it, its page finishes loading, and it is ready.
        val prepared = service.scope.async { ConfigLoader(service).run() }
        settle { prepared.isCompleted }
        val view = WebViewHost::class.java.getDeclaredField("webView").apply { isAccessible = true }.get(YandexWebViewRouter.webViewHost) as WebView
        shadowOf(view).webViewClient.onPageFinished(view, "about:blank")
        // Unpaid, the account is not in the coordinate mode: the plain lookup routes the order.
        val route = service.scope.async { service.lookupRoute(parsed, service.orderCityContext(parsed), 0.0, 0.0) }
        settle { route.isCompleted }
        assertEquals(29.8, runBlocking { route.await() }!!.distanceKm, 0.3)
        // Paid, with the WebView ready, the account is in the mandatory mode: no route without the gateway.
        shadowOf(view).webViewClient.onPageFinished(view, "about:blank")
        testsupport.grantPaidAccess()
        runBlocking { service.handleScreen(card) }
        settle { rejects.isNotEmpty() }
        assertEquals(listOf("gateway_required_failed"), rejects)
    }
}
