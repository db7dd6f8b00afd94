package ru.landador.service

import accessibility.screen.AccessibilityOverlayAction
import accessibility.screen.AccessibilityServiceTracker
import accessibility.screen.ConfigLoader
import accessibility.screen.ConfigRefresher
import accessibility.screen.ConfigRetryLoader
import accessibility.screen.CoordinateGate
import accessibility.screen.PostFailureSelfHeal
import accessibility.screen.TariffRefreshLoader
import accessibility.screen.NodeTextMapper
import accessibility.screen.OrderCityContext
import accessibility.screen.OrderTextMatcher
import accessibility.screen.OverlayAction
import accessibility.screen.OverlayOfferPoster
import accessibility.screen.OverlayPricePoster
import accessibility.screen.OverlayStringPoster
import accessibility.screen.RouteErrorClassifier
import accessibility.screen.ScreenRecheckTask
import accessibility.screen.ServiceStartupTask
import accessibility.screen.UpdateCheckTask
import accessibility.screen.AddressParser
import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import app.address.AddressPacks
import app.address.DriverGps
import app.address.PickupResolver
import app.address.PickupResult
import app.address.Request
import app.fare.CalculatedPrice
import app.fare.FareCalculator
import app.history.ui.OrderTextParser
import app.history.ui.PredictionInput
import app.history.ui.PredictionRepository
import app.history.ui.TripFact
import app.logging.ErrorLogger
import app.orderhistory.NodeInfoWithBounds
import app.orderhistory.ParsedOrderData
import app.orderhistory.PriceModifier
import app.orderhistory.TextWithY
import app.pricing.CityContext
import app.pricing.CityContextStore
import app.pricing.CityEntry
import app.pricing.CityRegistry
import app.pricing.FileLogger
import app.pricing2.RideUtils
import app.rating.parse.RatingParser
import app.webview.S8Api
import app.webview.WebViewState
import app.webview.YandexWebViewRouter
import app.ui.formatMoney
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import ru.s8.price.R
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * The price service. It reads the order card of the Yandex Pro (Taximeter) driver app from the
 * accessibility tree, works out the route and the fare under the city's tariffs, posts each step
 * to the floating [OrderOverlay], stores the prediction, the trip fact at the ride's end and the
 * passenger rating, and keeps its connection and overlay state for the main screen.
 *
 * Screen reads are queued to [messageSink] on the main thread and handled one at a time in [scope].
 */
class YandexProAccessibilityService : AccessibilityService() {

    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val messageSink = ScreenMessageSink()
    val stateStore = OrderStateStore()
    val passengerRatings = PassengerRatings()

    // ==================== Overlay ====================
    var overlayController: OverlayController? = null
    /** The card's expanded state, kept across hide and show. */
    var overlayExpanded = false
    val overlay: OrderOverlay? get() = overlayController?.overlay
    /** The delayed hide check, while one is waiting. */
    var pendingOverlayHide: Runnable? = null
    /** The quick paid-pickup recheck, while one is waiting. */
    var pendingPollTask: Runnable? = null
    /** The last screen read showed an order, ride or completion screen of the driver app. */
    private var orderScreenVisible = false

    // ==================== Current order ====================
    /** The key of the order on screen (buildParsedKey), null when none. */
    var activeRouteLabel: String? = null
    /** A route lookup for the current order is running. */
    var active = false
    val isActive: Boolean get() = active
    private var currentOrder: ParsedOrderData? = null
    private val orderCounter = AtomicLong(0L)
    private var currentOrderId = 0L
    /** The last order's tariff class as read from its card. */
    var lastTariffClass: String? = null
    var isIntercity = false
    var lastHasPickupInfo = false
    var lastVehicleTypes: List<String> = emptyList()
    var lastWaypoint = ""
    /** The last order's extras as the overlay's chips, the same list as [lastVehicleTypes]. */
    var lastExtras: List<String> = emptyList()
    private var lastPrediction: HistoryPredictionWrite? = null

    // ==================== City ====================
    internal var cityContext: CityContext = CityContext()
    val confirmedSettlement: String get() = cityContext.settlement
    var detectedCity: CityEntry? = null
    val fallbackCity: String
        get() = getSharedPreferences("yareader_prefs", Context.MODE_PRIVATE).getString("selected_city", "") ?: ""
    /** Guards refreshCityContext against a second run while one is going. */
    val startGuard = AtomicBoolean(false)
    var pendingSettlement = ""
    var pendingTariffCity = ""
    var pendingCount = 0
    var pendingSinceMs = 0L
    var confirmedCity = ""
    var lastCityRefreshTime = 0L
    /** A tariff refresh is running. */
    val busy = AtomicBoolean(false)
    private var lastCityCheckAt = 0L

    // ==================== Config retry ====================
    /** A config retry load is running. */
    var configRetryRunning = false
    var attempts = 0
    var nextRetryTime = 0L

    // ==================== History ====================
    var sessionState: ActiveHistoryTrip? = null
    var lastFactScreenId = ""
    val tripFactSaving = AtomicBoolean(false)

    private val heartbeat = object : Runnable {
        override fun run() {
            AccessibilityServiceTracker.heartbeat(this@YandexProAccessibilityService)
            mainHandler.postDelayed(this, HEARTBEAT_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        FileLogger.logFile = File(filesDir, FileLogger.FILE_NAME)
        // The system created the service; it counts as pending until it connects.
        connectionPending = true
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        connectionPending = false
        hiddenByUser = getSharedPreferences("yareader_prefs", Context.MODE_PRIVATE).getBoolean("overlay_hidden_by_user", false)
        AccessibilityServiceTracker.markConnected(this, UUID.randomUUID().toString())
        mainHandler.postDelayed(heartbeat, HEARTBEAT_MS)
        cityContext = CityContextStore.loadCityContext(this)
        scope.launch { ServiceStartupTask(this@YandexProAccessibilityService).run() }
        scope.launch {
            try {
                ConfigRefresher(this@YandexProAccessibilityService).run()
            } catch (e: Exception) {
                ErrorLogger.log("Config load at start failed: ", e.message, TAG)
            }
            retryConfigIfNeeded()
        }
        if (startGuard.compareAndSet(false, true)) scope.launch { refreshCityContext("service_start") }
        if (!hiddenByUser) showOverlay()
        FileLogger.debug(TAG, "service_connected")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null || paused) return
        val pkg = event.packageName
        if (!isTaximeterPackage(pkg)) {
            // Another app's window opened: the card goes after a grace check (not for our own window).
            if (pkg != null && pkg.toString() != packageName && event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                orderScreenVisible = false
                scheduleOverlayHide("foreign_window")
            }
            return
        }
        val root = rootInActiveWindow ?: findRootNodeOutsidePackage() ?: return
        val nodes = ArrayList<NodeInfoWithBounds>()
        collectNodesWithBounds(root, nodes, 0)
        messageSink.offer(ScreenRead(AccessibilityEvent.eventTypeToString(event.eventType), nodes))
    }

    override fun onInterrupt() {
        FileLogger.debug(TAG, "service_interrupted")
    }

    override fun onDestroy() {
        mainHandler.removeCallbacks(heartbeat)
        cancelOverlayHide("service_destroyed")
        try { overlayController?.hide() } catch (_: Exception) {}
        overlayController = null
        if (overlayShown) { overlayShown = false; sendOverlayStateBroadcast() }
        AccessibilityServiceTracker.markDisconnected(this, "destroyed")
        if (instance === this) instance = null
        scope.cancel()
        super.onDestroy()
    }

    // ==================== Screen handling ====================

    /**
     * One screen read: a completion screen saves the trip fact, an order card is priced (or its
     * price facts refreshed when it is the same order), any other screen starts the hide check.
     */
    suspend fun handleScreen(read: ScreenRead) {
        val titles = extractTitles(read.nodes)
        if (read.event == "TYPE_WINDOW_STATE_CHANGED") dumpScreen(read)
        val isOffer = titles.any { normalizeText(it).contains("принять") }
        if (!isOffer && titles.any { OrderTextMatcher.isCompletionText(it) }) {
            orderScreenVisible = true
            cancelOverlayHide("completion_screen")
            captureTripFact(titles)
            return
        }
        if (!hasKeyword(titles)) {
            orderScreenVisible = false
            scheduleOverlayHide("not_order_screen")
            return
        }
        orderScreenVisible = true
        cancelOverlayHide("order_screen")
        if (!isOffer) return
        val candidates = buildCandidates(trimAroundAccept(read.nodes))
        val parsed = stateStore.parseOrder(candidates)
        val key = buildParsedKey(parsed)
        if (key == activeRouteLabel) {
            // The card was hidden meanwhile: it comes back with the order, priced when the price is known.
            if (overlayController == null && !hiddenByUser) {
                showOverlay()
                postToOverlay { o -> pendingCheck?.let { UpdateCheckTask(o, it, passengerRatings.ratingOf(it.pointA, it.pointB) == 5.0, this).run() }
                    ?: OverlayOfferPoster(parsed, parsed.priceModifier.toString(), this, 1)(o) }
            }
            applyPriceFacts(parsed)
            return
        }
        onOrderDetected(parsed, candidates)
    }

    /** Writes the screen's lines to the diagnostics log when a new window opens. */
    private fun dumpScreen(read: ScreenRead) {
        for (line in accessibility.screen.ScreenReader.readScreen(read.event, read.nodes)) FileLogger.debug(TAG, line)
    }

    /** A new order card: the overlay shows it at once, then the route and price follow. */
    private fun onOrderDetected(parsed: ParsedOrderData, candidates: List<TextWithY>) {
        cancelPollTask()
        val key = buildParsedKey(parsed)
        val orderId = orderCounter.incrementAndGet()
        currentOrderId = orderId
        currentOrder = parsed
        activeRouteLabel = key
        lastTariffClass = parsed.tariffClass
        isIntercity = parsed.tariffClass == "intercity"
        lastHasPickupInfo = parsed.pickupDistanceKm != null
        lastVehicleTypes = collectVehicleTypes(parsed)
        lastExtras = lastVehicleTypes
        lastWaypoint = parsed.waypoint ?: ""
        pendingCheck = null
        val rating = parsed.passengerRating
        currentRating = rating
        passengerRatings.remember(parsed.pointA, parsed.pointB, rating)
        val city = orderCityContext(parsed)
        sendOrderBroadcast(parsed, city.effectiveTariffCity)
        FileLogger.debug(TAG, "order_detected id=$orderId tariff=${parsed.tariffClass} modifier=${parsed.priceModifier}")
        if (!hiddenByUser) showOverlay()
        postToOverlay(OverlayAction(parsed, city, this, 2))
        val missing = OrderTextMatcher.buildNoPointMessage(parsed)
        if (missing != null) {
            postToOverlay { it.showError(missing) }
            return
        }
        // The city's tariffs load first when the order's city is not the loaded one.
        val tariffCity = city.effectiveTariffCity
        scope.launch {
            if (tariffCity.isNotBlank() && !FareCalculator.isCurrentCity(tariffCity) && busy.compareAndSet(false, true)) {
                TariffRefreshLoader(this@YandexProAccessibilityService, tariffCity).run()
            }
            calculateAndShowPrice(orderId, "screen", latitude, longitude, gpsSource = "device")
        }
        // A paid pickup often appears on the card a moment later: one quick recheck of the same order.
        val recheck = ScreenRecheckTask(this, key, 1)
        pendingPollTask = recheck
        mainHandler.postDelayed(recheck, PAID_PICKUP_RECHECK_MS)
    }

    /** The order's city: the confirmed context, with the card's own locality when it names one. */
    fun orderCityContext(parsed: ParsedOrderData): OrderCityContext {
        val settlement = cityContext.settlement.ifBlank { fallbackCity }
        val tariffCity = cityContext.tariffCity.ifBlank { fallbackCity }
        val locality = parsed.orderLocality ?: ""
        return OrderCityContext(settlement, tariffCity, locality, locality.ifBlank { settlement }, tariffCity,
            if (locality.isBlank()) "city_context" else "card_locality")
    }

    /**
     * Routes and prices the current order [orderId]: the cached route first, then the web router,
     * then the server route. A result for an order no longer on screen is dropped.
     */
    suspend fun calculateAndShowPrice(orderId: Long, source: String, gpsLatitude: Double, gpsLongitude: Double, gpsSource: String) {
        val order = currentOrder ?: return
        if (orderId != currentOrderId) return
        val key = activeRouteLabel ?: return
        val city = orderCityContext(order)
        // Only a paid, confirmed subscription of this device gets its orders priced.
        if (!CityContextStore.hasActiveAccess(this, S8Api.getDeviceId(this))) {
            postToOverlay { it.showError(getString(R.string.action_hint_paybtn)) }
            return
        }
        active = true
        postToOverlay(AccessibilityOverlayAction(this, 4))
        try {
            val started = SystemClock.elapsedRealtime()
            routeMethods = ""
            val route = PriceSnapshotCache.get(key) ?: lookupRoute(order, city, gpsLatitude, gpsLongitude)
            val lookupMs = SystemClock.elapsedRealtime() - started
            if (orderId != currentOrderId) return
            if (route == null) {
                postToOverlay(OverlayAction(getString(R.string.overlay_error_no_route), order, city.effectiveTariffCity))
                sendRouteBroadcast("Y3", orderId, order, null, routeRejectReason, "", lookupMs)
                return
            }
            PriceSnapshotCache.put(key, route.copy(rating = currentRating))
            val quote = priceOrder(order, city, route.distanceKm, route.durationMin, route.source)
            if (quote == null) {
                postToOverlay(OverlayStringPoster(this, R.string.overlay_error_generic))
                return
            }
            postToOverlay(OverlayPricePoster(quote, route.distanceKm, route.durationMin))
            pendingCheck = PendingRequest(order.pointA ?: "", order.pointB ?: "", order.priceModifier.toString(),
                order.tariffClass ?: "", city.effectiveSettlement, order.pickupDistanceKm ?: -1.0, order.pickupDurationMin ?: -1,
                lastHasPickupInfo, lastVehicleTypes, lastWaypoint, routeQuote = quote,
                routeTimeMs = route.durationMin * 60_000.0, routeDistance = route.distanceKm)
            sendRouteBroadcast(route.source, orderId, order, route, "", formatMoney(quote.currencySymbol, quote.finalPrice), lookupMs)
            savePrediction(order, quote, city, route, source, gpsSource)
        } catch (e: Exception) {
            ErrorLogger.logError("Price calculation failed: ", e.message, TAG)
            postToOverlay(OverlayStringPoster(this, R.string.overlay_error_generic))
        } finally {
            active = false
        }
    }

    /** Why the last route lookup found no web route, as RouteErrorClassifier's code. */
    private var routeRejectReason = "route_not_found"
    /** The web router's methods trace of the last route lookup, empty when the route came from the cache. */
    private var routeMethods = ""

    /**
     * The route of [order] as distance and time: the web router over the address variants, else the
     * server route. Point A goes qualified by the offline address pack when the pickup resolver finds it.
     * With the policy's cloud gateway on, the points are resolved at it first: its normalized addresses
     * and its coordinates (the first variant) feed the route when confident enough ("shadow" only logs
     * them); a failed gateway fails the route in the mandatory coordinate mode, else the lookup goes on.
     */
    suspend fun lookupRoute(order: ParsedOrderData, city: OrderCityContext, lat: Double, lon: Double): PriceSnapshotCache.Snapshot? {
        val gps = getCachedFix()?.let { DriverGps(it.lat, it.lon, (System.currentTimeMillis() - it.timeMs) / 1000L, it.accuracyM.toDouble()) }
        val origin = PickupResolver.resolve(Request(order.pointA ?: "", city.effectiveSettlement, city.effectiveTariffCity,
            order.pickupDistanceKm ?: Double.NaN, gps)) as? PickupResult.Resolved
        val gateway = RideUtils.loadPolicy().cloudGateway
        val useFunction = gateway.directFunctionUrl.isNotBlank()
        val resolved = if (!gateway.enabled) null else withTimeoutOrNull(gateway.timeoutMs) {
            S8Api.resolveGateway(applicationContext, if (useFunction) "function" else "api", if (useFunction) gateway.directFunctionUrl else gateway.url,
                mapOf("Authorization" to if (useFunction) "Bearer ${gateway.directFunctionToken}" else "OAuth ${S8Api.getAccessToken(applicationContext).orEmpty()}"),
                JSONObject().put("point_a", origin?.origin?.qualifiedAddress ?: order.pointA).put("point_b", order.pointB).put("waypoint", order.waypoint ?: "")
                    .put("city", city.effectiveTariffCity).put("mode", gateway.mode), gateway.mode)
        }
        if (gateway.enabled) FileLogger.debug(TAG, "gateway mode=${gateway.mode} " + (resolved?.let { "confidence=${it.confidence} level=${it.level} source=${it.source}" } ?: "failed"))
        if (gateway.enabled && resolved == null && CoordinateGate.isActiveMode(CoordinateGate.isRequiredMode(gateway.mode), gateway.mode,
                YandexWebViewRouter.webViewHost.state().state == WebViewState.READY, CityContextStore.hasActiveAccess(this, S8Api.getDeviceId(this)))) {
            routeRejectReason = RouteErrorClassifier.classifyError("cloud_gateway_required", "", "")
            return null
        }
        val used = resolved?.takeIf { gateway.mode != "shadow" }
        val named = used?.takeIf { it.confidence >= gateway.minConfidenceForVariant }
        val pointA = named?.normalizedA?.ifBlank { null } ?: origin?.origin?.qualifiedAddress ?: order.pointA
        val pointB = named?.normalizedB?.ifBlank { null } ?: order.pointB
        val waypoint = named?.normalizedWaypoint?.ifBlank { null } ?: order.waypoint
        val points = listOfNotNull(pointA, waypoint, pointB).filter { it.isNotBlank() }
        val coordinates = used?.takeIf { gateway.useCoordinateVariants && it.confidence >= gateway.minConfidenceForCoordinates && it.aLat != 0.0 && it.bLat != 0.0 }
            ?.let { listOfNotNull("${it.aLat},${it.aLon}", waypoint, "${it.bLat},${it.bLon}").filter { p -> p.isNotBlank() } }
        val variants = listOfNotNull(coordinates) + AddressParser.resolveAddresses(points, city.effectiveSettlement, city.effectiveTariffCity, "", false)
        val web = try {
            ConfigLoader(this).run()
            YandexWebViewRouter.searchVariants(variants, ROUTE_BUDGET_MS, null)
        } catch (e: Exception) {
            ErrorLogger.logWarning("Web route failed: ", e.message, TAG)
            null
        }
        routeMethods = web?.joinMethods() ?: ""
        val found = web?.result
        if (found != null) {
            val minutes = if (found.durationInTrafficMin > 0.0) found.durationInTrafficMin else found.durationMin
            return PriceSnapshotCache.Snapshot(found.distanceKm, minutes, "y2")
        }
        val gatewayState = if (gateway.enabled && resolved == null) " gateway=failed" else ""
        routeRejectReason = web?.let { RouteErrorClassifier.classifyError(it.errorMessage, it.joinMethods(), YandexWebViewRouter.diagnostics() + gatewayState) } ?: "route_not_found"
        // A failed web lookup with a loaded config recovers the WebView in the background for the next order.
        if (web != null && YandexWebViewRouter.hasBaseUrl()) scope.launch { PostFailureSelfHeal(this@YandexProAccessibilityService, web.errorMessage).run() }
        val server = S8Api.requestRoute(this, pointA ?: "", pointB ?: "", waypoint ?: "",
            order.tariffClass ?: "", city.effectiveTariffCity, "address", lat.takeIf { it != 0.0 }, lon.takeIf { it != 0.0 },
            0.0, isIntercity, System.currentTimeMillis(), order.surgeMultiplier) as? JSONObject ?: return null
        val km = server.optDouble("distance_km", 0.0)
        val min = server.optDouble("duration_in_traffic_min", server.optDouble("duration_min", 0.0))
        return if (km > 0.0 && min > 0.0) PriceSnapshotCache.Snapshot(km, min, "y3") else null
    }

    /** The fare of [order] over the route under the city's tariffs, the card's modifier and a zone surcharge. */
    fun priceOrder(order: ParsedOrderData, city: OrderCityContext, distanceKm: Double, durationMin: Double, source: String): CalculatedPrice? {
        val (fixed, surge) = when (val m = order.priceModifier) {
            is PriceModifier.Multiplier -> 0 to m.multiplier
            is PriceModifier.FixedSurcharge -> m.amount to 1.0
            is PriceModifier.MultiplierWithBonus -> m.bonus to m.multiplier
            else -> 0 to 1.0
        }
        val symbol = RideUtils.resolveCurrency(this, city.effectiveTariffCity).symbol
        val quote = FareCalculator.calculateFare(order.tariffClass ?: FareCalculator.defaultTariff, distanceKm, durationMin,
            fixed, maxOf(surge, order.surgeMultiplier, 1.0), order.hasChildSeat, order.hasPet, order.hasBooster, order.hasSkis,
            order.hasSnowboard, order.hasBicycle, order.hasCradle, order.hasStroller, order.hasLuggage, order.hasExtraPassenger,
            symbol, order.pickupDistanceKm ?: 0.0, order.pickupDurationMin ?: 0, 0.0, 0.0) ?: return null
        val zone = RideUtils.findZoneSurcharge(order.pointA ?: "", order.pointB ?: "", city.effectiveTariffCity,
            city.effectiveSettlement, order.tariffClass, distanceKm)
        val paid = order.paidPickupAmount.toDouble()
        return quote.copy(finalPrice = quote.finalPrice + (zone?.amount ?: 0.0) + paid, zoneSurcharge = zone?.amount ?: 0.0,
            paidPickupSurcharge = paid, priceSource = source)
    }

    private var currentRating: Double? = null

    /** Stores the prediction of the priced order; its passenger rating follows once the row exists. */
    private fun savePrediction(order: ParsedOrderData, quote: CalculatedPrice, city: OrderCityContext,
                               route: PriceSnapshotCache.Snapshot, source: String, gpsSource: String) {
        val fingerprint = fingerprint(buildParsedKey(order))
        val input = PredictionInput(
            orderFingerprint = fingerprint, routeKey = buildParsedKey(order), pointA = order.pointA ?: "",
            pointB = order.pointB ?: "", waypoint = order.waypoint ?: "", tariffClass = order.tariffClass ?: FareCalculator.defaultTariff,
            city = city.effectiveTariffCity, routeSource = route.source, predictedPrice = quote.finalPrice,
            predictedDistanceKm = route.distanceKm, predictedDurationMin = route.durationMin, formulaPrice = quote.finalPrice,
            priceSource = quote.priceSource, screenYandexPrice = order.screenYandexPrice, screenBonus = order.bonus,
            surgeMultiplier = order.surgeMultiplier, kCurveMultiplier = 1.0, isIntercity = isIntercity,
            billingIntercity = quote.intercitySurcharge > 0.0, pickupDistanceKm = order.pickupDistanceKm ?: 0.0,
            pickupDurationMin = order.pickupDurationMin ?: 0, paidPickupAmount = order.paidPickupAmount,
            paidPickupRawText = order.paidPickupRawText, extras = lastVehicleTypes, rawTexts = order.rawTexts,
            routeCityContext = city.source + ":" + source + ":" + gpsSource,
        )
        val write = HistoryPredictionWrite(scope.async(Dispatchers.IO) { PredictionRepository.upsertPrediction(this@YandexProAccessibilityService, input) },
            fingerprint, AtomicReference(currentRating))
        lastPrediction = write
        sessionState = ActiveHistoryTrip(fingerprint)
        scope.launch(Dispatchers.IO) { savePassengerRating(write) }
    }

    /**
     * Applies a re-read of the same card: a newly seen paid pickup or screen price changes the
     * order, which is then priced again from the cached route. Returns whether it changed.
     */
    fun applyPriceFacts(parsed: ParsedOrderData): Boolean {
        val order = currentOrder ?: return false
        val changed = parsed.paidPickupAmount != order.paidPickupAmount || parsed.screenYandexPrice != order.screenYandexPrice
        if (!changed) return false
        currentOrder = order.copy(paidPickupAmount = parsed.paidPickupAmount, paidPickupRawText = parsed.paidPickupRawText,
            paidPickupMarkerSeen = parsed.paidPickupMarkerSeen, paidPickupSource = parsed.paidPickupSource,
            screenYandexPrice = parsed.screenYandexPrice)
        val orderId = currentOrderId
        scope.launch { accessibility.screen.RouteCacheRefresh(this@YandexProAccessibilityService, orderId).refresh() }
        return true
    }

    /** Waits up to two seconds for the route of order [orderId] to be cached; false once another order is on screen. */
    suspend fun waitForPaidPickup(orderId: Long, source: String): Boolean {
        repeat(20) {
            if (orderId != currentOrderId) return false
            if (activeRouteLabel?.let { PriceSnapshotCache.get(it) } != null) return true
            delay(100L)
        }
        FileLogger.debug(TAG, "paid_pickup_wait_timeout source=$source")
        return false
    }

    private fun cancelPollTask() {
        pendingPollTask?.let { mainHandler.removeCallbacks(it) }
        pendingPollTask = null
    }

    /** The card's extra options as the overlay's chips. */
    fun collectVehicleTypes(offer: ParsedOrderData): List<String> = listOfNotNull(
        "ДЕТСКОЕ КРЕСЛО".takeIf { offer.hasChildSeat }, "БУСТЕР".takeIf { offer.hasBooster },
        "ЖИВОТНОЕ".takeIf { offer.hasPet }, "БАГАЖ".takeIf { offer.hasLuggage },
        "ЛЫЖИ".takeIf { offer.hasSkis }, "СНОУБОРД".takeIf { offer.hasSnowboard }, "ВЕЛОСИПЕД".takeIf { offer.hasBicycle },
        "ЛЮЛЬКА".takeIf { offer.hasCradle }, "КОЛЯСКА".takeIf { offer.hasStroller }, "+ПАССАЖИР".takeIf { offer.hasExtraPassenger },
    )

    /** Forgets the order on screen and its pending check. */
    fun resetOrderFields() {
        cancelPollTask()
        currentOrder = null
        activeRouteLabel = null
        active = false
        lastTariffClass = null
        isIntercity = false
        lastHasPickupInfo = false
        lastVehicleTypes = emptyList()
        lastExtras = emptyList()
        lastWaypoint = ""
        currentRating = null
        pendingCheck = null
    }

    /** Drops routes priced under the old city's tariffs. */
    fun clearSession() {
        PriceSnapshotCache.clear()
        pendingCheck = null
    }

    fun getStatusMessage(): String = when {
        !YandexWebViewRouter.hasBaseUrl() -> "Нет связи с сервером (config)"
        else -> "Работает"
    }

    /** Schedules a config retry load while no base URL is known and the retry time has come. */
    fun retryConfigIfNeeded() {
        if (YandexWebViewRouter.hasBaseUrl() || configRetryRunning || System.currentTimeMillis() < nextRetryTime) return
        configRetryRunning = true
        scope.launch { ConfigRetryLoader(this@YandexProAccessibilityService).run() }
    }

    // ==================== Trip fact ====================

    /** A completion screen of the ride: its fare and destination become the trip fact of the last prediction. */
    private fun captureTripFact(titles: List<String>) {
        val session = sessionState ?: return
        val lines = ArrayList(titles)
        val screenId = fingerprint(lines.joinToString("|"))
        if (screenId == lastFactScreenId || !tripFactSaving.compareAndSet(false, true)) return
        val price = lines.firstNotNullOfOrNull { OrderTextParser.extractPrices(it).firstOrNull() }
        if (price == null) {
            tripFactSaving.set(false)
            return
        }
        val joined = normalizeText(lines.joinToString(" "))
        val payment = OrderTextParser.paymentMethods.entries.firstOrNull { joined.contains(it.key) }?.value ?: ""
        val trip = TripFact(price.toInt(), OrderTextParser.extractNote(lines) ?: "", null, payment)
        scope.launch(Dispatchers.IO) { saveTripFact(session, trip, lines, screenId) }
        // The end screen's passenger line gives the rating when the order card showed none.
        val prediction = lastPrediction?.takeIf { it.orderFingerprint == session.orderFingerprint } ?: return
        val rating = findRating(titles.map { TextWithY(it, 0) }) ?: return
        if (prediction.rating.compareAndSet(null, rating)) scope.launch(Dispatchers.IO) { savePassengerRating(prediction) }
    }

    /** Records why the trip fact of [session] was not stored. */
    suspend fun reportTripFact(session: ActiveHistoryTrip, reason: String, pointB: String, source: String, passengers: ArrayList<String>) {
        FileLogger.warning(TAG, "trip_fact_skipped reason=$reason source=$source pointB='${pointB.take(60)}'")
        PredictionRepository.updateDiagnostics(this, session.orderFingerprint, "fact_skipped", "warning", reason, source, passengers)
    }

    // ==================== City context ====================

    /** A usable device fix from the last known locations: at most two minutes old. */
    fun getCachedFix(): CachedFix? {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
        val lm = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        val best = try {
            lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        } ?: return null
        if (System.currentTimeMillis() - best.time > FIX_MAX_AGE_MS) return null
        return CachedFix(best.latitude, best.longitude, if (best.hasAccuracy()) best.accuracy else Float.NaN, best.time)
    }

    val latitude: Double get() = getCachedFix()?.lat ?: 0.0
    val longitude: Double get() = getCachedFix()?.lon ?: 0.0

    /** Counts the sightings of one settlement/tariff-city candidate within ten minutes. */
    fun countRepeat(settlement: String, tariffCity: String, now: Long): Int {
        if (settlement == pendingSettlement && tariffCity == pendingTariffCity && now - pendingSinceMs < 600_000L) {
            pendingCount++
        } else {
            pendingSettlement = settlement
            pendingTariffCity = tariffCity
            pendingCount = 1
            pendingSinceMs = now
        }
        return pendingCount
    }

    /** The tariff-matrix city of a reverse-geocoded settlement name. */
    fun normalizeAddress(address: String): String = CityRegistry.getTariffReferral(address.trim())

    /** Takes a new city context for pricing, and fetches the offline address pack of its place; the debug screen hears of it. */
    internal fun applyCityContext(context: CityContext, reason: String) {
        cityContext = context
        AddressPacks.ensurePackFor(context.settlement, context.tariffCity, context.countryCode, context.latitude, context.longitude)
        detectedCity = CityRegistry.findNearest(context.latitude, context.longitude)?.entry
        postToOverlay(AccessibilityOverlayAction(this, 10))
        sendBroadcast(Intent(ACTION_GEOCODE_INFO).setPackage(packageName)
            .putExtra("geocode_info", "${context.settlement} / ${context.tariffCity} ($reason)"))
        FileLogger.debug(TAG, "city_context_applied reason=$reason city=${context.settlement}/${context.tariffCity}")
    }

    // ==================== Overlay control ====================

    /** Runs [action] on the overlay on the main thread; with no overlay it is dropped. */
    fun postToOverlay(action: (OrderOverlay) -> Any?) {
        mainHandler.post { overlay?.let { o -> action(o); if (stateSyncEnabled) o.applyState(currentState()) } }
    }

    fun currentState(): Boolean = overlayExpanded

    /** Shows the card over the driver app unless the user stopped the service. */
    fun showOverlay() {
        if (Looper.myLooper() != Looper.getMainLooper()) { mainHandler.post { showOverlay() }; return }
        if (hiddenByUser) return
        val controller = overlayController ?: OverlayController(OrderOverlay(this)).also { overlayController = it }
        controller.show()
        controller.overlay.applyState(overlayExpanded)
        if (!overlayShown && controller.overlay.isShowing) {
            overlayShown = true
            sendOverlayStateBroadcast()
        }
    }

    /**
     * Whether the card is up while the driver app shows no order, ride or completion screen, and the
     * driver keeps "hide the widget outside the order screen" on (the default).
     */
    fun shouldHideOverlay(): Boolean = overlayController != null && !orderScreenVisible &&
        getSharedPreferences("yareader_prefs", Context.MODE_PRIVATE).getBoolean("hide_widget_outside_order_screen", true)

    /** Starts the delayed hide check, unless one is waiting already. */
    fun scheduleOverlayHide(reason: String) {
        if (pendingOverlayHide != null || overlayController == null) return
        val task = ScreenRecheckTask(this, reason, 0)
        pendingOverlayHide = task
        mainHandler.postDelayed(task, HIDE_GRACE_MS)
    }

    fun cancelOverlayHide(reason: String) {
        val task = pendingOverlayHide ?: return
        mainHandler.removeCallbacks(task)
        pendingOverlayHide = null
        FileLogger.debug(TAG, "overlay_hide_cancelled reason=$reason")
    }

    /** The root of the first window that is not this app's own (the overlay), or null. */
    fun findRootNodeOutsidePackage(): AccessibilityNodeInfo? {
        rootInActiveWindow?.takeIf { it.packageName?.toString() != packageName }?.let { return it }
        val toRoot = NodeTextMapper(2)
        return windows.asSequence().mapNotNull { toRoot(it) as AccessibilityNodeInfo? }
            .firstOrNull { it.packageName?.toString() != packageName }
    }

    private fun sendOrderBroadcast(parsed: ParsedOrderData, city: String) {
        sendBroadcast(Intent(ACTION_ORDER_DETECTED).setPackage(packageName)
            .putExtra("point_a", parsed.pointA ?: "-").putExtra("point_b", parsed.pointB ?: "-")
            .putExtra("price_modifier", parsed.priceModifier.toString())
            .putStringArrayListExtra("raw_texts", ArrayList(parsed.rawTexts))
            .putExtra("tariff_class", parsed.tariffClass ?: "").putExtra("city", city))
    }

    /**
     * The route result for the debug screen: Y2 for the web router, Y3 for the server route or a failure,
     * with the [price] worked out from it, the lookup's time and the web router's methods trace (empty
     * for a cached route).
     */
    private fun sendRouteBroadcast(source: String, orderId: Long, order: ParsedOrderData, route: PriceSnapshotCache.Snapshot?,
                                   reject: String, price: String, lookupMs: Long) {
        val intent = if (source == "y2") {
            Intent(ACTION_YANDEX_WV_ROUTE_INFO).putExtra("yandex_wv_distance_km", route?.distanceKm?.toString() ?: "")
                .putExtra("yandex_wv_duration_min", route?.durationMin?.toString() ?: "").putExtra("yandex_wv_price", price)
                .putExtra("yandex_wv_time_ms", lookupMs.toString()).putExtra("yandex_wv_methods", routeMethods)
        } else {
            Intent(ACTION_Y3_ROUTE_INFO).putExtra("y3_distance_km", route?.distanceKm ?: 0.0)
                .putExtra("y3_duration_min", route?.durationMin ?: 0.0).putExtra("y3_price", if (route == null) reject else price)
        }
        sendBroadcast(intent.setPackage(packageName).putExtra("route_source", source.uppercase(Locale.ROOT))
            .putExtra("route_request_id", orderId).putExtra("route_snapshot_bonus", order.bonus)
            .putExtra("route_matched_a", order.pointA ?: "").putExtra("route_matched_b", order.pointB ?: "")
            .putExtra("route_reject_reason", reject))
    }

    // ==================== Nested types ====================

    /** One read of the driver app's screen: the event that caused it and the nodes with their bounds. */
    data class ScreenRead(val event: String, val nodes: List<NodeInfoWithBounds>)

    /** The queue of screen reads; [process] handles them one at a time until the service ends. */
    inner class ScreenMessageSink {
        private val reads = Channel<ScreenRead>(Channel.CONFLATED)

        fun offer(read: ScreenRead) {
            reads.trySend(read)
        }

        suspend fun process() {
            for (read in reads) {
                try {
                    handleScreen(read)
                } catch (e: Exception) {
                    ErrorLogger.logError("Screen handling failed: ", e.message, TAG)
                }
                if (SystemClock.elapsedRealtime() - lastCityCheckAt > CITY_CHECK_MS && startGuard.compareAndSet(false, true)) {
                    lastCityCheckAt = SystemClock.elapsedRealtime()
                    scope.launch { refreshCityContext("order_screen") }
                }
                retryConfigIfNeeded()
            }
        }
    }

    /**
     * Reads an order card's texts (top to bottom) into [ParsedOrderData]: the two addresses after
     * the policy's origin/destination markers or the first address-like lines, the tariff by the
     * policy's aliases, the price modifier, pickup distance and time, the paid pickup and the extras.
     */
    inner class OrderStateStore {
        fun parseOrder(candidates: List<TextWithY>): ParsedOrderData {
            val policy = RideUtils.loadPolicy()
            val lines = candidates.flatMap { it.text.split('\n') }.map { it.trim() }.filter { it.isNotEmpty() }
            val lower = lines.map { normalizeText(it) }
            val looksLikeAddress = AccessibilityOverlayAction(this@YandexProAccessibilityService, 6)
            fun after(markers: List<String>): String? {
                val i = lower.indexOfFirst { l -> markers.any { l == normalizeText(it) } }
                return if (i >= 0) lines.getOrNull(i + 1) else null
            }
            val addresses = lines.filter { looksLikeAddress(it) == true }
            val pointA = after(policy.originMarkers) ?: addresses.getOrNull(0)
            val pointB = after(policy.destinationMarkers) ?: addresses.filter { it != pointA }.lastOrNull()
            val waypoint = addresses.filter { it != pointA && it != pointB }.firstOrNull()
            val tariff = policy.tariffAliases.entries.firstOrNull { (_, names) ->
                lines.any { l -> names.any { n -> l.equals(n, ignoreCase = true) } }
            }?.key
            val mult = lines.firstNotNullOfOrNull { MULTIPLIER.find(it)?.groupValues?.get(1)?.replace(',', '.')?.toDoubleOrNull() }
            val bonus = lines.firstNotNullOfOrNull { BONUS.find(it)?.groupValues?.get(1)?.replace(" ", "")?.toIntOrNull() }
            val modifier = when {
                mult != null && bonus != null -> PriceModifier.MultiplierWithBonus(bonus, mult)
                bonus != null -> PriceModifier.FixedSurcharge(bonus)
                else -> PriceModifier.Multiplier(mult ?: 1.0)
            }
            val pickup = lines.firstNotNullOfOrNull { PICKUP.find(it) }
            val paid = lines.firstOrNull { normalizeText(it).contains("платная подача") }
            val paidAmount = paid?.let { OrderTextParser.extractPrices(it).firstOrNull()?.toInt() } ?: 0
            val screenPrice = lines.firstOrNull { !it.startsWith("+") && OrderTextParser.extractPrices(it).isNotEmpty() && it !== paid }
                ?.let { OrderTextParser.extractPrices(it).first().toInt() } ?: 0
            val extras = policy.extraKeywords.filterValues { words -> lower.any { l -> words.any { l.contains(normalizeText(it)) } } }.keys
            val rating = findRating(candidates)
            return ParsedOrderData(
                pointA = pointA, pointB = pointB, waypoint = waypoint, priceModifier = modifier, bonus = bonus ?: 0,
                surgeMultiplier = mult ?: 1.0, rawTexts = lines, tariffClass = tariff,
                pickupDistanceKm = pickup?.groupValues?.get(1)?.replace(',', '.')?.toDoubleOrNull(),
                pickupDurationMin = pickup?.groupValues?.get(2)?.toIntOrNull(), screenYandexPrice = screenPrice,
                paidPickupAmount = paidAmount, paidPickupRawText = paid ?: "", paidPickupMarkerSeen = paid != null,
                paidPickupSource = if (paid != null) "card" else "", hasChildSeat = "child_seat" in extras,
                hasPet = "pet" in extras, hasBooster = "booster" in extras, hasLuggage = "luggage" in extras,
                passengerRating = rating, orderLocality = pointA?.let { CityResolverBridge.cityOf(it) },
            )
        }

        private val MULTIPLIER = Regex("[xх×]\\s*(\\d+(?:[.,]\\d+)?)", RegexOption.IGNORE_CASE)
        private val BONUS = Regex("^\\+\\s*(\\d[\\d ]*)\\s*(?:₽|руб|р\\b)", RegexOption.IGNORE_CASE)
        private val PICKUP = Regex("(\\d+(?:[.,]\\d+)?)\\s*км\\s*[·•\\-–—]\\s*(\\d+)\\s*мин", RegexOption.IGNORE_CASE)
    }

    /** Looks up a city name inside an address line. */
    private object CityResolverBridge {
        fun cityOf(address: String): String? = app.pricing.CityResolver.findCityName(address)
    }

    /**
     * The passenger rating of the order read with these points (entrance details aside), 0.0 when
     * the card showed none; the overlay marks a passenger rated exactly 5.0.
     */
    class PassengerRatings {
        private val ratings = java.util.concurrent.ConcurrentHashMap<String, Double>()

        private fun key(pointA: String?, pointB: String?) =
            OrderTextMatcher.stripEntrance(pointA ?: "") + "|" + OrderTextMatcher.stripEntrance(pointB ?: "")

        fun remember(pointA: String?, pointB: String?, rating: Double?) {
            if (rating == null) ratings.remove(key(pointA, pointB)) else ratings[key(pointA, pointB)] = rating
        }

        fun ratingOf(pointA: String?, pointB: String?): Double = ratings[key(pointA, pointB)] ?: 0.0

        fun score(pointA: String?, pointB: String?): Double = ratingOf(pointA, pointB)
    }

    /** The overlay with the state the service keeps for it. */
    class OverlayController(val overlay: OrderOverlay) {
        val expanded: Boolean get() = overlay.isExpanded
        fun show() = overlay.show()
        fun hide() = overlay.hide()

        companion object {
            /** The main screen brings the card back after returning to the driver app. */
            fun showOverlay(context: Context) {
                val service = instance ?: return
                service.mainHandler.post { service.showOverlay() }
            }
        }
    }

    /** A prediction write in flight, and the passenger rating to store once it is done. */
    class HistoryPredictionWrite(val job: Deferred<*>, val orderFingerprint: String, val rating: AtomicReference<Double?>)

    /** The ride of a priced order, until its trip fact is stored. */
    data class ActiveHistoryTrip(val orderFingerprint: String)

    /** A new status for one beta price comparison. */
    data class ComparisonUpdate(val status: String)

    /** A device fix: coordinates, accuracy in metres (NaN when unknown) and its time. */
    data class CachedFix(val lat: Double, val lon: Double, val accuracyM: Float, val timeMs: Long)

    companion object {
        const val TAG = "YaProAccessibility"
        const val ACTION_OVERLAY_STATE_CHANGED = "ru.s8.price.OVERLAY_STATE_CHANGED"
        const val ACTION_ORDER_DETECTED = "ru.s8.price.ORDER_DETECTED"
        const val ACTION_GEOCODE_INFO = "ru.s8.price.GEOCODE_INFO"
        const val ACTION_YANDEX_WV_ROUTE_INFO = "ru.s8.price.YANDEX_WV_ROUTE_INFO"
        const val ACTION_Y3_ROUTE_INFO = "ru.s8.price.Y3_ROUTE_INFO"
        const val HEARTBEAT_MS = 15_000L
        const val HIDE_GRACE_MS = 1_500L
        const val PAID_PICKUP_RECHECK_MS = 700L
        const val ROUTE_BUDGET_MS = 8_000L
        const val FIX_MAX_AGE_MS = 120_000L
        const val CITY_CHECK_MS = 60_000L
        val TAXIMETER_PACKAGES = setOf("ru.yandex.taximeter", "ru.yandex.taximeter.beta")

        /** The connected service, null while none is. */
        @Volatile
        var instance: YandexProAccessibilityService? = null

        /** The card is up over the driver app. */
        @Volatile
        var overlayShown = false
        /** The user stopped the service from the main screen: its card is hidden and screens are not read. */
        @Volatile
        var hiddenByUser = false
        /** The same flag as [hiddenByUser]: the main screen reads it as the service being stopped. */
        val paused: Boolean get() = hiddenByUser
        /** A start was requested and the service has not connected yet. */
        @Volatile
        var connectionPending = false
        /** Overlay tasks reapply the service's expanded state after they run. */
        @Volatile
        var stateSyncEnabled = false
        /** The last priced order, for the overlay's re-render. */
        @Volatile
        var pendingCheck: PendingRequest? = null

        /**
         * A priced order as the overlay shows it: the card's fields, the route quote with its time
         * and distance, and the web and alternative prices when they were found.
         */
        data class PendingRequest(
            val pointA: String,
            val pointB: String,
            val markup: String,
            val tariff: String,
            val city: String,
            val pickupDistance: Double,
            val pickupDuration: Int,
            val hasPickupInfo: Boolean,
            val vehicleTypes: List<String>,
            val waypoint: String,
            val routeQuote: CalculatedPrice? = null,
            val routeTimeMs: Double = 0.0,
            val routeDistance: Double = 0.0,
            val wvPrice: Double = 0.0,
            val wvPriceText: String = "",
            val wvTimeMs: Double = 0.0,
            val altPrice: Double = 0.0,
            val altPriceText: String = "",
            val altTimeMs: Double = 0.0,
        )

        /** Tells the main screen the card was shown or hidden. */
        @JvmStatic
        fun sendOverlayStateBroadcast() {
            val service = instance ?: return
            service.sendBroadcast(Intent(ACTION_OVERLAY_STATE_CHANGED).setPackage(service.packageName).putExtra("shown", overlayShown))
        }

        /** The user's hide or show of the card, kept across restarts. */
        @JvmStatic
        fun setOverlayHidden(context: Context, hidden: Boolean) {
            hiddenByUser = hidden
            context.getSharedPreferences("yareader_prefs", Context.MODE_PRIVATE).edit().putBoolean("overlay_hidden_by_user", hidden).apply()
        }

        @JvmStatic
        fun isTaximeterPackage(pkg: CharSequence?): Boolean = pkg != null && pkg.toString() in TAXIMETER_PACKAGES

        /** Walks the tree depth first, keeping each node's texts, id, class and bounds. */
        @JvmStatic
        fun collectNodesWithBounds(node: AccessibilityNodeInfo?, out: MutableList<NodeInfoWithBounds>, depth: Int) {
            if (node == null || depth > 40) return
            val r = Rect()
            node.getBoundsInScreen(r)
            out.add(NodeInfoWithBounds(node.text?.toString(), node.contentDescription?.toString(), node.viewIdResourceName,
                node.className?.toString(), r.left, r.top, r.right, r.bottom, depth, node.childCount))
            for (i in 0 until node.childCount) collectNodesWithBounds(node.getChild(i), out, depth + 1)
        }

        /** The non-blank texts of the nodes, top to bottom. */
        @JvmStatic
        fun extractTitles(nodes: List<NodeInfoWithBounds>): List<String> =
            nodes.filter { it.trimmedText.isNotBlank() }.sortedBy { it.boundsTop }.map { it.trimmedText }

        /** Whether the texts show an order offer or a ride screen of the driver app. */
        @JvmStatic
        fun hasKeyword(titles: List<String>): Boolean =
            titles.any { t -> normalizeText(t).let { n -> OrderTextMatcher.acceptPhrases.any { n.contains(it) } } }

        /**
         * The nodes of the order card: everything above the accept button and the button itself,
         * so that the driver app's map labels and menus below do not reach the parser.
         */
        @JvmStatic
        fun trimAroundAccept(nodes: List<NodeInfoWithBounds>): List<NodeInfoWithBounds> {
            val accept = nodes.filter { normalizeText(it.trimmedText).contains("принять") }.maxByOrNull { it.boundsBottom } ?: return nodes
            return nodes.filter { it.boundsTop <= accept.boundsBottom }
        }

        /** The card's texts with their y, top to bottom, each once. */
        @JvmStatic
        fun buildCandidates(nodes: List<NodeInfoWithBounds>): List<TextWithY> =
            nodes.filter { it.trimmedText.isNotBlank() }.sortedBy { it.boundsTop }
                .map { TextWithY(it.trimmedText, it.boundsTop) }.distinctBy { it.text }

        /** The order's key: points, waypoint, tariff and modifier, normalised. */
        @JvmStatic
        fun buildParsedKey(parsed: ParsedOrderData): String =
            listOf(parsed.pointA ?: "", parsed.waypoint ?: "", parsed.pointB ?: "", parsed.tariffClass ?: "", parsed.priceModifier.toString())
                .joinToString("|") { OrderTextMatcher.stripEntrance(it) }

        @JvmStatic
        fun normalizeText(text: String): String = OrderTextMatcher.normalizeText(text)

        /** Cuts entrance, floor and flat details from an address: "ул. Ленина 5, подъезд 2" gives "ул. Ленина 5". */
        @JvmStatic
        fun stripAddressDetails(address: String): String =
            address.replace(Regex("""(?iu)[\s,;]*(подъезд|парадная|этаж|кв\.?|квартира)(\s|\d|$).*$"""), "").trim().trimEnd(',')

        /** A quote of the web price [price] for the pending order, shown under the Yandex Go verdict. */
        @JvmStatic
        fun buildQuote(service: YandexProAccessibilityService, pr: PendingRequest, price: Double, timeMs: Double): CalculatedPrice? {
            val tariff = FareCalculator.findTariff(pr.tariff) ?: FareCalculator.findTariff(FareCalculator.defaultTariff) ?: return null
            return CalculatedPrice(tariff, price, 0, 1.0, 0.0, price, RideUtils.resolveCurrency(service, pr.city).symbol,
                pr.routeDistance, timeMs / 60_000.0, priceSource = "yandex_go_web")
        }

        /**
         * The passenger's rating from the texts' "Пассажир" line, or null. RatingParser's number
         * pattern is one of the code's hidden strings; where it cannot read a number the order goes
         * on without a rating.
         */
        @JvmStatic
        fun findRating(texts: List<TextWithY>): Double? = try {
            RatingParser.findRating(ArrayList(texts))
        } catch (e: IndexOutOfBoundsException) {
            null
        }

        /** Hex SHA-256 of [text]. */
        @JvmStatic
        fun fingerprint(text: String): String {
            val hex = NodeTextMapper(25)
            return MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { hex(it) as String }
        }
    }
}
