/*
 * Talks to the app's backend with OkHttp and org.json. Each call builds a request and may add the
 * app and device headers from addAppHeaders and an OAuth token from getAccessToken. It then runs
 * the request and turns the JSON reply into a result type; most paths give null, false or an error
 * result instead of throwing. The blocking calls go through client, which also runs
 * ProofSessionInterceptor; the suspending gateway call goes through fastClient via await, with
 * shorter timeouts. The device id is made once and kept in SharedPreferences, getAccessToken
 * copies the token into AuthManager, and clear resets the cache, SessionStore and AuthManager
 * together.
 */
package app.webview

import android.content.Context
import android.provider.Settings
import app.address.AddressCatalog
import app.address.AddressPacks
import app.format.PriceFormatter
import app.orderhistory.DestinationValidation
import app.orderhistory.OrderHistoryRecord
import app.pricing.CityRegistry
import app.pricing.FileLogger
import app.pricing2.RideUtils
import app.logging.ErrorLogger
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.s8.price.SubStatusData

/**
 * The client of the app's backend: the gateway, licence, config, order-history, referral, session
 * and route calls, the app and device headers they carry, and the stored token and device id.
 */
object S8Api {

    /**
     * Four route and geocode paths held as a read-only set; membership is an exact string match,
     * so a trailing slash or a query string makes a path miss.
     */
    val allowedPaths = setOf(
        "/v1/route/y3",
        "/v1/route/y3-address",
        "/v1/geocode",
        "/v1/gateway/resolve-route-points"
    )

    /**
     * Interceptors run in the order they are added, so ProofSessionInterceptor sees each request
     * before ApiTarget.redirect does; redirects are followed, including switches between http and
     * https.
     */
    val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .addInterceptor(ProofSessionInterceptor())
        .addInterceptor(ApiTarget.redirect)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * Used only by await, and so only by resolveGateway; it carries ApiTarget.redirect but not
     * ProofSessionInterceptor, and its timeouts are shorter than those of client.
     */
    private val fastClient = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(3, TimeUnit.SECONDS)
        .addInterceptor(ApiTarget.redirect)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * Media type for every JSON body posted here; the utf-8 charset makes toRequestBody encode the
     * string as UTF-8.
     */
    val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * Insertion-ordered map with no locking of its own; clearSharedCache synchronizes on the map
     * itself, so any other access needs that same monitor to stay consistent.
     */
    val sharedCache = LinkedHashMap<Any, Any>()

    // Выполняет запрос через fastClient; null при сетевой ошибке, иначе (HTTP-код, тело).
    private suspend fun await(req: Request): Pair<Int, String>? = suspendCancellableCoroutine { cont ->
            val call = fastClient.newCall(req)
            // Cancelling the coroutine cancels the HTTP call, which then ends in onFailure; a
            // resume on an already cancelled continuation is ignored.
            cont.invokeOnCancellation {
                call.cancel()
            }
            call.enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    try {
                        // use closes the body even when reading throws; a missing body becomes an
                        // empty string, so the caller gets the code with "" rather than null.
                        val body = response.body?.use { it.string() } ?: ""
                        cont.resume(response.code to body)
                    } catch (e: Exception) {
                        // A failure while reading the body is reported the same way as a network
                        // failure.
                        cont.resume(null)
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    // Connection errors, timeouts and cancellation all end here and give null.
                    cont.resume(null)
                }
            })
        }

    /**
     * Posts body as JSON to url and returns the normalized route points. It returns null on a
     * network error, a non-2xx reply, a reply whose status is not "ok", or any parse error.
     * endpoint only picks the auth plane and labels the logs and the result's source; mode is the
     * fallback when the reply has no mode.
     */
    suspend fun resolveGateway(
        context: Context, endpoint: String, url: String,
        headers: Map<String, String>, body: JSONObject,
        mode: String
    ): GatewayRoutePointsResult? {
        return try {
            val reqBuilder = Request.Builder().url(url)
                .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
                .header("Content-Type", "application/json")
            // Caller headers are set after Content-Type with header(), which replaces earlier
            // values, so a caller's Content-Type wins.
            headers.forEach { (k, v) -> reqBuilder.header(k, v) }
            val req = reqBuilder.build()
            // The token is read back from the built request, so it comes from the caller's
            // Authorization header; only OAuth or Bearer values count, and a request without one
            // skips the credential check.
            val authToken = extractToken(req)
            if (authToken != null && !authToken.isBlank()) {
                // Endpoint "function" checks against ApiTarget.CLOUD; any other value, "api"
                // included, checks against ApiTarget.API. The check runs before the request is
                // sent.
                val authPlane = if (endpoint == "function") ApiTarget.CLOUD else ApiTarget.API
                DeviceAuth.checkCredentials(context, authToken, getDeviceId(context), req, authPlane)
            }
            // A network failure returns null here without logging, unlike the other failure paths.
            val (httpCode, responseText) = await(req) ?: return null
            when {
                httpCode in 200..299 -> {
                    val json = JSONObject(responseText)
                    val status = json.optString("status")
                    // A 2xx reply is still a failure unless its status field is exactly "ok"; the
                    // logged reason is cut to 80 characters.
                    if (status != "ok") {
                        val reason = json.optString("reason", "unknown")
                        FileLogger.warning("S8Api", "gateway_resolve_failed endpoint=$endpoint reason=${reason.take(80)}")
                        return null
                    }
                    // Missing numbers become 0.0 and missing strings become empty, so a caller
                    // cannot tell an absent coordinate from 0.0. The source gets the endpoint
                    // appended: source "cache" from endpoint "function" becomes "cache@function".
                    GatewayRoutePointsResult(
                        normalizedA = json.optString("normalized_a", ""),
                        normalizedB = json.optString("normalized_b", ""),
                        normalizedWaypoint = json.optString("normalized_waypoint", ""),
                        aLat = json.optDouble("a_lat", 0.0),
                        aLon = json.optDouble("a_lon", 0.0),
                        bLat = json.optDouble("b_lat", 0.0),
                        bLon = json.optDouble("b_lon", 0.0),
                        confidence = json.optDouble("confidence", 0.0),
                        level = json.optString("level", ""),
                        mode = json.optString("mode", mode),
                        source = "${json.optString("source", "gateway")}@$endpoint",
                        reason = json.optString("reason", ""),
                        diagnostics = json.optJSONArray("diagnostics")?.toString() ?: "",
                        // Parse destination_validation from gateway response
                        destinationValidation = DestinationValidation.fromJson(json.optJSONObject("destination_validation"))
                    )
                }
                else -> {
                    // A non-JSON error body gives an empty reason instead of an exception.
                    val rawReason = runCatching {
                        JSONObject(responseText).optString("reason", "")
                    }.getOrDefault("")
                    val reason = rawReason.take(80)
                    // Every non-2xx code is handed on here, not just 401; deciding what a code
                    // means is left to DeviceAuth.
                    DeviceAuth.handleUnauthorized(
                        context = context,
                        request = req,
                        code = httpCode,
                        reason = reason,
                    )
                    // For example, HTTP 403 with reason "expired" is logged as
                    // reason=http_403:expired, and without a reason as http_403.
                    val suffix = if (reason.isBlank()) "" else ":$reason"
                    FileLogger.warning("S8Api", "gateway_resolve_failed endpoint=$endpoint reason=http_$httpCode$suffix")
                    null
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not swallowed by the catch-all below.
            throw e
        } catch (e: Exception) {
            // Parse errors, such as a non-JSON 2xx body, end here and are logged by exception
            // class name only.
            FileLogger.warning("S8Api", "gateway_resolve_failed endpoint=$endpoint reason=${e.javaClass.simpleName}")
            null
        }
    }

    // Синхронный запрос лицензии: разбирает status/reason/license_type/expires_at.
    fun executeLicenseRequest(request: Request): ActivateResult {
        // Runs the request synchronously on client, so it must not run on the main thread; every
        // outcome, exceptions included, becomes an ActivateResult.
        return try {
            client.newCall(request).execute().use { response ->
                val text = response.body?.string() ?: ""
                if (response.isSuccessful) {
                    // A 2xx reply with an empty body counts as INVALID_RESPONSE, not as an answer
                    // from the server.
                    if (text.isBlank()) {
                        ActivateResult("error", "empty_response", "", 0L, ErrorKind.INVALID_RESPONSE, response.code)
                    } else {
                        // A 2xx JSON reply without a status field reads as status "error" with
                        // kind SERVER.
                        val json = JSONObject(text)
                        ActivateResult(
                            json.optString("status", "error"),
                            json.optString("reason", ""),
                            json.optString("license_type", ""),
                            json.optLong("expires_at", 0L),
                            ErrorKind.SERVER,
                            response.code
                        )
                    }
                } else {
                    // Error bodies may not be JSON; then the reason is empty and the status is
                    // null.
                    val json = runCatching { JSONObject(text) }.getOrNull()
                    val reason = json?.optString("reason", "") ?: ""
                    val status = json?.optString("status", "")
                    // 403 с active_elsewhere считается ответом сервера, а не HTTP-ошибкой
                    val serverStatus = if (response.code == 403 && (status ?: "") == "active_elsewhere" &&
                        reason == "active_elsewhere"
                    ) "active_elsewhere" else null
                    // PriceFormatter.describeHttpError builds the reason text from the code and
                    // any server reason; only the 403 active_elsewhere case keeps a real status
                    // and kind SERVER.
                    ActivateResult(
                        serverStatus ?: "error",
                        PriceFormatter.describeHttpError(response.code, reason),
                        "",
                        0L,
                        if (serverStatus != null) ErrorKind.SERVER else ErrorKind.HTTP_ERROR,
                        response.code
                    )
                }
            }
        } catch (e: IOException) {
            // IOException is caught first, so connection failures become NETWORK_ERROR; these
            // results carry no HTTP code.
            ActivateResult("error", e.message ?: "network_error", "", 0L, ErrorKind.NETWORK_ERROR)
        } catch (e: Exception) {
            // Anything else, such as malformed JSON in a 2xx body, becomes INVALID_RESPONSE.
            ActivateResult("error", e.message ?: "invalid_response", "", 0L, ErrorKind.INVALID_RESPONSE)
        }
    }

    // ============================================================
    // Order History API — order_records + price_diagnostics
    // ============================================================

    fun orderToJson(record: OrderHistoryRecord, includeFact: Boolean): JSONObject {
        // Builds the upload body field by field; the fact fields are added only when includeFact
        // is true.
        return JSONObject().apply {
            // Left empty here; postOrderHistory overwrites it with the real device id before
            // sending.
            put("device_id", "")
            put("order_fingerprint", record.orderFingerprint)
            put("route_key", record.routeKey)
            put("predicted_at", record.predictedAt)
            put("point_a", record.pointA)
            put("point_b", record.pointB)
            put("waypoint", record.waypoint)
            put("tariff_class", record.tariffClass)
            put("city", record.city)
            put("route_source", record.routeSource)
            put("predicted_price", record.predictedPrice)
            put("formula_price", record.formulaPrice)
            put("price_source", record.priceSource)
            // The stored trace and list strings are parsed back into JSON, so a malformed stored
            // string makes this method throw JSONException.
            put("pricing_trace", JSONObject(record.pricingTraceJson))
            put("predicted_distance_km", record.predictedDistanceKm)
            put("predicted_duration_min", record.predictedDurationMin)
            put("screen_yandex_price", record.screenYandexPrice)
            put("screen_bonus", record.screenBonus)
            put("surge_multiplier", record.surgeMultiplier)
            put("k_curve_multiplier", record.kCurveMultiplier)
            put("is_intercity", record.isIntercity)
            put("billing_intercity", record.billingIntercity)
            put("pickup_distance_km", record.pickupDistanceKm)
            put("pickup_duration_min", record.pickupDurationMin)
            put("paid_pickup_amount", record.paidPickupAmount)
            put("paid_pickup_raw_text", record.paidPickupRawText)
            put("extras", JSONArray(record.extrasJson))
            put("raw_texts", JSONArray(record.predictionRawTextsJson))
            put("screen_pickup_text", record.screenPickupText)
            put("route_methods", record.routeMethods)
            put("route_variant_count", record.routeVariantCount)
            put("route_variant_plan", JSONArray(record.routeVariantPlanJson))
            put("route_selected_variant_index", record.routeSelectedVariantIndex)
            put("route_selected_variant", JSONArray(record.routeSelectedVariantJson))
            put("route_origin_priority", record.routeOriginPriority)
            put("route_city_context", record.routeCityContext)
            put("route_error", record.routeError)
            put("route_reject_reason", record.routeRejectReason)
            put("route_diag_state", record.routeDiagState)
            put("route_confidence_score", record.routeConfidenceScore)
            put("route_confidence_level", record.routeConfidenceLevel)
            put("route_confidence_reason", record.routeConfidenceReason)
            put("anchor_a_used", record.anchorAUsed)
            put("anchor_a_distance_km", record.anchorADistanceKm)
            put("anchor_a_rejected_reason", record.anchorARejectedReason)
            put("driver_gps_age_sec", record.driverGpsAgeSec)
            put("driver_gps_accuracy_m", record.driverGpsAccuracyM)
            put("app_version_name", record.appVersionName)
            put("app_version_code", record.appVersionCode)
            // The prediction_ pair repeats the record's app version, so both pairs always carry
            // the same values.
            put("prediction_app_version_name", record.appVersionName)
            put("prediction_app_version_code", record.appVersionCode)
            if (includeFact) {
                put("actual_at", record.actualAt)
                // Null values are written as JSONObject.NULL so the key is sent with an explicit
                // null; putting a plain null would remove the key.
                put("actual_price", record.actualPrice ?: JSONObject.NULL)
                put("actual_duration_min", record.actualDurationMin ?: JSONObject.NULL)
                put("payment_method", record.paymentMethod)
                put("fact_raw_texts", JSONArray(record.factRawTextsJson))
                put("accuracy_delta_rub", record.accuracyDeltaRub ?: JSONObject.NULL)
                put("accuracy_delta_percent", record.accuracyDeltaPercent ?: JSONObject.NULL)
                put("fact_capture_status", record.factCaptureStatus)
                put("fact_skip_reason", record.factSkipReason)
                put("fact_point_b", record.factPointB)
                put("fact_price_source", record.factPriceSource)
            }
        }
    }

    /**
     * Blocking. Returns true only for a 2xx reply whose status is "ok". It returns false without a
     * stored token and on any error or exception.
     */
    fun postOrderHistory(context: Context, endpoint: String, body: JSONObject): Boolean {
        val token = getAccessToken(context) ?: return false
        return try {
            // Changes the caller's body in place: device_id and the app info fields are set on it
            // before sending.
            body.put("device_id", getDeviceId(context))
            putAppInfo(body, context)
            val req = addAppHeaders(
                Request.Builder()
                    .url("https://api.pricing-app.example$endpoint")
                    .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "OAuth $token"),
                context
            ).build()

            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    android.util.Log.w("S8Api", "order history $endpoint HTTP ${resp.code}")
                    return false
                }

                val responseText = resp.body?.string() ?: ""
                val json = JSONObject(responseText)
                val status = json.optString("status")
                // For a path ending in /fact, "ok" is not enough: the reply must also say updated
                // true, so a fact the server did not store gives false.
                if (endpoint.endsWith("/fact") && status == "ok" && !json.optBoolean("updated", false)) {
                    android.util.Log.w("S8Api", "order history $endpoint server_updated_false")
                    return false
                }
                status == "ok"
            }
        } catch (e: Exception) {
            // Exceptions end here and become false, including JSON errors from a 2xx body and from
            // putAppInfo.
            android.util.Log.w("S8Api", "order history $endpoint error: ${e.message}")
            false
        }
    }

    /**
     * Called by clear when the API session is dropped.
     */
    fun clearSharedCache() {
        synchronized(sharedCache) {
            sharedCache.clear()
        }
    }

    // ---- Device identity headers ----
    // Sends package name, signing cert SHA-256, installer, channel, version and device ID.
    fun addAppHeaders(builder: Request.Builder, context: Context): Request.Builder {
        // Package, certificate digest, installer, channel and tamper flag come from RideUtils; the
        // two version headers are fixed strings and are not read from the snapshot.
        val info = RideUtils.readAppSnapshot(context)
        // The ProofContext tag holds the application context, so the request holds that context
        // rather than the one passed in.
        return builder
            .tag(ProofContext::class.java, ProofContext(context.applicationContext))
            .header("X-S8-App-Package", info.packageName)
            .header("X-S8-Device-Id", getDeviceId(context))
            .header("X-S8-App-Cert-Sha256", info.signingCertSha256)
            .header("X-S8-App-Installer", info.installerPackage)
            .header("X-S8-App-Channel", info.channel)
            .header("X-S8-App-Version-Name", "2.2.5")
            .header("X-S8-App-Version-Code", "106")
            .header("X-S8-App-Tampered", if (info.tampered) "1" else "0")
    }

    // ---- fetchConfig ----
    // Загружает конфиг с /v1/config, сохраняет в кэш, возвращает результат.
    // При ошибке — fallback на кэш.
    fun fetchConfig(context: Context): ConfigResult?  {
        // Without a token nothing is sent and the method returns null, not the cached snapshot.
        val token = getAccessToken(context)
        if (token.isNullOrEmpty()) {
            android.util.Log.e("S8Api", "fetchConfig: no token in SharedPreferences")
            return null
        }
        return try {
            val req = addAppHeaders(
                Request.Builder()
                    .url("https://api.pricing-app.example/v1/config")
                    .header("Authorization", "OAuth $token"),
                context
            ).get().build()
            client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    // A missing body parses as "", which throws, so the method falls back to the
                    // cached config below.
                    val json = JSONObject(resp.body?.string() ?: "")
                    // Absent keys become empty strings, except the three intercity keys and
                    // features, which have built-in defaults.
                    val result = ConfigResult(
                        configVersion = json.optString("config_version", ""),
                        jsSsrCode = json.optString("js_ssr_code", ""),
                        baseUrl = json.optString("base_url", ""),
                        routePatterns = json.optString("route_patterns", ""),
                        blockExtensions = json.optString("block_extensions", ""),
                        distanceRegex = json.optString("distance_regex", ""),
                        durationTrafficRegex = json.optString("duration_traffic_regex", ""),
                        durationRegex = json.optString("duration_regex", ""),
                        pointCoordRegex = json.optString("point_coord_regex", ""),
                        desktopUa = json.optString("desktop_ua", ""),
                        yandexDomains = json.optString("yandex_domains", ""),
                        intercityKCurve = json.optString("intercity_k_curve", "30:0.38,55:0.39,80:0.50,120:0.62,160:0.72,220:0.80,350:0.86,500:0.90"),
                        intercitySurcharge = json.optString("intercity_surcharge", "0"),
                        intercityDistanceFactor = json.optString("intercity_distance_factor", "1.5"),
                        localSettlementGroups = json.optString("local_settlement_groups", ""),
                        cityRegistry = json.optString("city_registry", ""),
                        tariffs = json.optString("tariffs", ""),
                        pricingPolicy = json.optString("pricing_policy", ""),
                        addressCatalogManifest = json.optString("address_catalog_manifest", ""),
                        addressPacksManifest = json.optString("address_packs_manifest", ""),
                        featuresJson = json.optString("features", "{}")
                    )
                    // validate returns null for an acceptable snapshot and a reason otherwise; a
                    // rejected snapshot is neither saved nor applied.
                    val completenessError = ConfigCache.validate(result)
                    if (completenessError != null) {
                        android.util.Log.e(
                            "S8Api",
                            "fetchConfig: rejected incomplete snapshot reason=$completenessError version=${result.configVersion}"
                        )
                        // Keep the last cached snapshot instead of the incomplete one.
                        return ConfigCache.loadConfig(context)
                    }

                    // A failed write is only logged; the fresh snapshot is still applied and
                    // returned, so a later fallback may serve an older copy.
                    val persisted = ConfigCache.saveConfig(context, result)
                    if (!persisted) {
                        android.util.Log.e(
                            "S8Api",
                            "fetchConfig: accepted snapshot but persistent cache write failed version=${result.configVersion}"
                        )
                    }

                    // Apply city registry and address manifests from the accepted snapshot.
                    CityRegistry.parseCities(result.cityRegistry)
                    // Applied only after validate has passed, so the catalog and packs never see a
                    // rejected snapshot.
                    AddressCatalog.applyManifest(context, result.addressCatalogManifest)
                    AddressPacks.applyManifest(context.applicationContext, result.addressPacksManifest, persist = true)
                    result
                } else {
                    android.util.Log.e("S8Api", "fetchConfig: HTTP ${resp.code}")
                    // Any non-2xx reply, 401 included, falls back to the cached snapshot.
                    ConfigCache.loadConfig(context)
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("S8Api", "fetchConfig error: ${e.message}")
            // An exception from the apply steps after a successful save also lands here, and the
            // method returns the cached copy instead of the fresh result.
            ConfigCache.loadConfig(context)
        }
    }

    /**
     * Runs the same SubscriptionStatusFetcher block on Dispatchers.IO as runOnIo, but with the
     * result typed only as Any?.
     */
    suspend fun fetchSubscriptionStatus(context: Context): Any? =
        withContext(Dispatchers.IO, SubscriptionStatusFetcher(context))

    /** The subscription status with its typed fields, fetched on IO; null on any failure. */
    suspend fun runOnIo(context: Context): SubStatusData? =
        withContext(Dispatchers.IO, SubscriptionStatusFetcher(context))

    /**
     * Asks the backend whether the session of this token is still active. False for an unknown or
     * revoked token and on any failure, so the caller sends the user to sign in again.
     */
    suspend fun checkStatus(token: String): Boolean = withContext(Dispatchers.IO) {
        // callBackend throws only on transport failure; a non-2xx reply comes back with status
        // "error" and so reads as inactive.
        try {
            val json = callBackend("https://api.pricing-app.example/v1/session/status", token)
            val active = json.optString("status") == "ok" && json.optBoolean("active", false)
            // Only an active session updates AuthManager.token; an inactive one leaves the earlier
            // value in place.
            if (active) AuthManager.token = token
            active
        } catch (e: Exception) {
            false
        }
    }

    /** Forgets this process's API session: the shared cache, the proof sessions and the token. */
    fun clear() {
        clearSharedCache()
        SessionStore.clear()
        AuthManager.reset()
    }

    /** The account's own referral code and what it has earned; null on any failure. Blocks. */
    fun fetchReferral(context: Context, token: String): ReferralInfo? = try {
        // Passing the context adds the app headers; a non-2xx reply has status "error" and so
        // gives null.
        val json = callBackend("https://api.pricing-app.example/v1/referral", token, null, context)
        if (json.optString("status") != "ok") null
        else ReferralInfo(
            json.optString("code", ""),
            json.optString("share_url", ""),
            json.optInt("invited_count", 0),
            json.optInt("days_earned", 0)
        )
    } catch (e: Exception) {
        null
    }

    /** Applies a friend's referral code or a promo code. Blocks. */
    fun applyReferral(context: Context, code: String): ApplyReferralResult {
        // Without a stored token nothing is sent; getAccessToken also refreshes AuthManager.token
        // as a side effect.
        val token = getAccessToken(context) ?: return ApplyReferralResult("error", "no_token")
        return try {
            val json = callBackend(
                "https://api.pricing-app.example/v1/referral/apply", token, JSONObject().put("code", code), context
            )
            // A failure reported by the server keeps its own status and reason; only exceptions
            // become the generic network error.
            ApplyReferralResult(
                json.optString("status", "error"),
                json.optString("reason", ""),
                json.optString("type", ""),
                json.optInt("days", 0)
            )
        } catch (e: Exception) {
            ApplyReferralResult("error", "network error")
        }
    }

    /**
     * Blocking JSON call with the OAuth token: a GET, or a POST of [body]; with [context] it carries
     * the app headers too. Returns the reply's JSON; a non-2xx reply has status "error", and one
     * without a JSON body the reason "http_<code>". Throws IOException when there is no connection.
     */
    fun callBackend(url: String, token: String, body: JSONObject? = null, context: Context? = null): JSONObject {
        // Without a body the builder stays a GET, the OkHttp default.
        var builder = Request.Builder().url(url).header("Authorization", "OAuth $token")
        if (body != null) builder = builder.post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
        if (context != null) builder = addAppHeaders(builder, context)
        // An empty or non-JSON body, whatever the code, gives an object holding only reason
        // http_<code>; for a 2xx that object has no status, so callers that check for "ok" treat
        // it as a failure.
        client.newCall(builder.build()).execute().use { resp ->
            val json = runCatching { JSONObject(resp.body?.string().orEmpty()) }
                .getOrElse { JSONObject().put("reason", "http_${resp.code}") }
            // The reply object is changed in place: a non-2xx reply gets status "error" even if
            // the server sent another status, so a 500 with status "ok" comes back with status
            // "error".
            return if (resp.isSuccessful) json else json.put("status", "error")
        }
    }

    fun getDeviceId(c: Context): String {
        // The id is made once and cached in the s8_license preferences; apply writes in the
        // background, but the value is returned at once.
        val prefs = c.getSharedPreferences("s8_license", Context.MODE_PRIVATE)
        return prefs.getString("device_id", null) ?: run {
            // When ANDROID_ID is null, ErrorLogger.format builds an id from the current time with
            // the given prefix.
            val did = Settings.Secure.getString(c.contentResolver, "android_id")
                ?: ErrorLogger.format(System.currentTimeMillis(), "unknown-")
            prefs.edit().putString("device_id", did).apply()
            did
        }
    }

    /**
     * Every call copies the stored value into AuthManager.token, including null when no token is
     * stored.
     */
    fun getAccessToken(context: Context): String? {
        val prefs = context.getSharedPreferences("s8_auth", Context.MODE_PRIVATE)
        // Remembered for the calls that have no context to read it from.
        return prefs.getString("access_token", null).also { AuthManager.token = it }
    }

    /**
     * Only the exact case-sensitive prefixes count: "Bearer abc" gives "abc", while "bearer abc"
     * or a header with no token gives null.
     */
    fun extractToken(request: Request): String? {
        val header = request.header("Authorization") ?: ""
        val prefix = when {
            header.startsWith("OAuth ") -> "OAuth "
            header.startsWith("Bearer ") -> "Bearer "
            else -> return null
        }
        val token = header.substring(prefix.length).trim()
        return token.takeIf { it.isNotEmpty() }
    }

    /**
     * Writes the same app snapshot as addAppHeaders into a JSON body, but here the tamper flag is
     * a boolean and the version code a number rather than strings.
     */
    @Throws(JSONException::class)
    fun putAppInfo(json: JSONObject, context: Context) {
        val info = RideUtils.readAppSnapshot(context)
        json.put("app_package_name", info.packageName)
        json.put("app_signing_cert_sha256", info.signingCertSha256)
        json.put("app_installer_package", info.installerPackage)
        json.put("app_channel", info.channel)
        json.put("app_tampered", info.tampered)
        json.put("app_version_name", "2.2.5")
        json.put("app_version_code", 106)
    }

    /**
     * Runs RouteRequestTask as the block on Dispatchers.IO. Its arguments follow the task's own
     * order, not this signature: distanceKm comes before timestampMs and surgeMultiplier, and the
     * driver coordinates go last.
     */
    suspend fun requestRoute(
        context: Context, pointA: String, pointB: String, waypoint: String, tariffClass: String,
        city: String, mode: String, driverLat: Double?, driverLon: Double?, distanceKm: Double,
        isIntercity: Boolean, timestampMs: Long?, surgeMultiplier: Double?
    ): Any? = withContext(
        Dispatchers.IO,
        RouteRequestTask(
            context, isIntercity, pointA, pointB, waypoint, tariffClass, city, mode,
            distanceKm, timestampMs, surgeMultiplier, driverLat, driverLon
        )
    )
}
