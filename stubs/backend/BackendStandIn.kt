/*
 * Stands in for the app's own backend (https://api.pricing-app.example and
 * https://api.backend.example) and for the OpenStreetMap Nominatim reverse geocoder, which cannot be
 * reached here. A plain JDK HTTP server on 127.0.0.1 with a free port; the app reaches it when
 * app.webview.ApiTarget.server is set to [BackendStandIn.url] (or -Ds8.server=...).
 *
 * It serves only what the app calls, doing the work of each endpoint: the config from
 * stubs/backend/config.json, access tokens it issued at the OAuth exchange and the session status
 * from them, device-proof sessions, order-history uploads stored and counted,
 * referral codes issued and applied, payments recorded but never completed, push tokens registered
 * per account and device, the app update it announces (none unless [update] is set), reverse
 * geocoding to the nearest city of stubs/backend/cities.csv, server routes (points placed and measured
 * by RouteGeometry, stubs/backend/addresses.csv), the cloud gateway's resolution of route points to the
 * places of addresses.csv, the route page of RoutePageStandIn under /maps/, and the offline address
 * catalog and per-city address packs under /address/: SQLite files written from addresses.csv (with
 * the host's SQLite, Robolectric's), named with their sizes and hashes in the config.
 * Sign-in (the code exchange, the account lookup) is plain. The subscription is always unpaid, the
 * trial is refused unless a test sets [trial], and no promo grants access.
 */
package backend

import android.database.sqlite.SQLiteDatabase
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.cos
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class BackendStandIn(private val dir: File = File(System.getProperty("user.dir"), "stubs/backend")) : AutoCloseable {

    /** An account the stand-in signed in, keyed by the access token it issued. */
    class Account(val uid: String, val login: String) {
        var referralCode: String? = null
        var appliedCode: String? = null
        var invited = 0
    }

    /** A subscription plan: name, price in roubles and length in days. */
    private class Plan(val name: String, val priceRub: Int, val days: Int)

    private val plans = mapOf("weekly" to Plan("Неделя", 350, 7), "monthly" to Plan("Месяц", 990, 30))
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val geometry = RouteGeometry(dir)

    val accounts = ConcurrentHashMap<String, Account>()

    /** Uploaded orders by account uid and order fingerprint, with every upload counted. */
    val orders = ConcurrentHashMap<String, JSONObject>()
    val uploads = AtomicInteger()
    val payments = CopyOnWriteArrayList<JSONObject>()

    /** Registered push tokens by "account uid/device id". */
    val pushTokens = ConcurrentHashMap<String, String>()

    /** The app update the backend announces ({versionCode, critical, changelog}); none while null. */
    @Volatile
    var update: JSONObject? = null

    /** The trial request's answer ({status, subscription}), which a test sets; refused as already used while null. */
    @Volatile
    var trial: JSONObject? = null

    /** Base URL to set as ApiTarget.server. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        route("/v1/oauth/exchange", ::exchange)
        route("/v1/session/status") { ex -> account(ex)?.let { ok().put("active", true) } }
        route("/v1/device/proof-session") { ex -> account(ex)?.let { ok().put("proof_session", newId("ps")) } }
        route("/v1/config") { ex -> account(ex)?.let { config() } }
        route("/v1/profile") { ex -> account(ex)?.let { ok().put("uid", it.uid).put("login", it.login).put("email", "${it.login}@yandex.ru").put("display_name", it.login) } }
        route("/v1/subscription/status") { ex -> account(ex)?.let { ok().put("subscription", subscription(it, query(ex)["plan"])) } }
        route("/v1/subscription/trial") { ex -> account(ex)?.let { trial ?: refuse(ex, 403, "trial_already_used") } }
        route("/v1/payments/create", ::createPayment)
        route("/v1/payments/history") { ex -> account(ex)?.let { a -> ok().put("payments", JSONArray(payments.filter { it.getString("uid") == a.uid })) } }
        route("/pay/", ::paymentPage)
        route("/v1/referral/apply", ::applyReferral)
        route("/v1/referral") { ex -> account(ex)?.let { ok().put("code", referralCode(it)).put("share_url", "$url/r/${referralCode(it)}").put("invited_count", it.invited).put("days_earned", 0) } }
        route("/v1/order-history/prediction") { ex -> upload(ex, fact = false) }
        route("/v1/order-history/fact") { ex -> upload(ex, fact = true) }
        route("/v1/push/register", ::registerPush)
        route("/v1/app/update") { ex -> account(ex)?.let { update ?: ok() } }
        route("/reverse", ::reverse)
        route("/v1/route/y3-address", ::routeByAddress)
        route("/v1/gateway/resolve-route-points", ::resolveRoutePoints)
        server.createContext("/maps/", RoutePageStandIn(geometry))
        server.createContext("/address/") { ex ->
            ex.use { addressFiles[ex.requestURI.path].let { bytes -> ex.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1); bytes?.let(ex.responseBody::write) } }
        }
        TariffPages(dir).register(server)
    }

    fun start(): BackendStandIn = apply { server.start() }

    override fun close() = server.stop(0)

    // ---- plumbing ----

    /** Registers a handler answering JSON; a null answer has already been sent (401 or other). */
    private fun route(path: String, handler: (HttpExchange) -> JSONObject?) {
        server.createContext(path) { ex ->
            try {
                val reply = try {
                    handler(ex)
                } catch (e: Exception) {
                    send(ex, 400, JSONObject().put("status", "error").put("reason", "bad_request"))
                    null
                }
                if (reply != null) send(ex, 200, reply)
            } finally {
                ex.close()
            }
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) = send(ex, code, body.toString(), "application/json")

    private fun send(ex: HttpExchange, code: Int, body: String, type: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun ok() = JSONObject().put("status", "ok")

    /** Sends a refusal and returns null, so handlers can `return refuse(...)`. */
    private fun refuse(ex: HttpExchange, code: Int, reason: String): JSONObject? {
        send(ex, code, JSONObject().put("status", "error").put("reason", reason))
        return null
    }

    private fun body(ex: HttpExchange) = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" })

    private fun query(ex: HttpExchange): Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&')
        .filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    /** The account of the request's OAuth token, or null after answering 401 for an unknown one. */
    private fun account(ex: HttpExchange): Account? {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("OAuth ")?.trim()
        return accounts[token ?: ""] ?: run { refuse(ex, 401, "invalid_token"); null }
    }

    private fun newId(prefix: String) = prefix + "-" + ByteArray(12).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    // ---- endpoints ----

    /** Issues a token for the account the code names; the same code always signs in the same account. */
    private fun exchange(ex: HttpExchange): JSONObject? {
        val body = body(ex)
        val code = body.optString("code")
        if (code.isBlank() || body.optString("code_verifier").isBlank()) return refuse(ex, 400, "invalid_request")
        val uid = MessageDigest.getInstance("SHA-256").digest(code.toByteArray()).take(6).joinToString("") { "%02x".format(it) }
        val existing = accounts.values.firstOrNull { it.uid == uid }
        val token = newId("t")
        accounts[token] = existing ?: Account(uid, "driver-$uid")
        return ok().put("access_token", token)
    }

    /** Unpaid: no payment ever completes, so the status is "none" with no expiry. */
    private fun subscription(account: Account, planCode: String?): JSONObject {
        val plan = planCode?.let { plans[it] }
        return JSONObject().put("status", "none").put("expires_at", 0L)
            .put("yandex_uid", account.uid).put("trial_available", false)
            .put("plan_code", if (plan != null) planCode else "")
            .put("plan_name", plan?.name ?: "").put("price_rub", plan?.priceRub?.toString() ?: "")
            .put("days", plan?.days?.toString() ?: "")
    }

    /** Records a pending payment and returns its page; the page never takes a payment. */
    private fun createPayment(ex: HttpExchange): JSONObject? {
        val account = account(ex) ?: return null
        val planCode = body(ex).optString("plan")
        val plan = plans[planCode] ?: return refuse(ex, 400, "invalid_type")
        val id = newId("pay")
        payments.add(
            JSONObject().put("uid", account.uid).put("payment_id", id).put("amount", plan.priceRub)
                .put("type", planCode).put("status", "pending").put("created_at", java.time.Instant.now().toString())
        )
        return ok().put("payment_id", id).put("payment_url", "$url/pay/$id")
    }

    private fun paymentPage(ex: HttpExchange): JSONObject? {
        send(ex, 200, "<html><body>Оплата недоступна: платёж не будет проведён.</body></html>", "text/html")
        return null
    }

    private fun referralCode(account: Account): String = synchronized(account) {
        account.referralCode ?: ("S8" + account.uid.uppercase().take(6)).also { account.referralCode = it }
    }

    /** A friend's code counts once per account; there are no promo codes here. */
    private fun applyReferral(ex: HttpExchange): JSONObject? {
        val account = account(ex) ?: return null
        val code = body(ex).optString("code").trim().uppercase()
        val owner = accounts.values.firstOrNull { it.referralCode == code } ?: return refuse(ex, 404, "invalid_code")
        if (owner.uid == account.uid) return refuse(ex, 400, "self")
        synchronized(account) {
            if (account.appliedCode != null) return refuse(ex, 409, "already_applied")
            account.appliedCode = code
        }
        synchronized(owner) { owner.invited++ }
        return ok().put("type", "referral").put("days", 0).put("subscription", subscription(account, null))
    }

    /** Stores a prediction; a fact updates the stored prediction of the same order, if there is one. */
    private fun upload(ex: HttpExchange, fact: Boolean): JSONObject? {
        val account = account(ex) ?: return null
        val record = body(ex)
        val fingerprint = record.optString("order_fingerprint")
        if (fingerprint.isBlank()) return refuse(ex, 400, "invalid_record")
        uploads.incrementAndGet()
        val key = account.uid + "/" + fingerprint
        if (!fact) {
            orders[key] = record
            return ok()
        }
        val stored = orders[key] ?: return ok().put("updated", false)
        record.keys().forEach { stored.put(it, record.get(it)) }
        return ok().put("updated", true)
    }

    /** Records the device's push token for the account, replacing the one it had. */
    private fun registerPush(ex: HttpExchange): JSONObject? {
        val account = account(ex) ?: return null
        val token = body(ex).optString("token")
        if (token.isBlank()) return refuse(ex, 400, "invalid_token")
        pushTokens[account.uid + "/" + ex.requestHeaders.getFirst("X-S8-Device-Id").orEmpty()] = token
        return ok()
    }

    /** The route through the order's addresses (A, the waypoint when given, B): its length and times. */
    private fun routeByAddress(ex: HttpExchange): JSONObject? {
        account(ex) ?: return null
        val body = body(ex)
        val points = listOf(body.optString("point_a"), body.optString("waypoint"), body.optString("point_b"))
        val route = geometry.route(points) ?: return refuse(ex, 404, "address_not_found")
        val a = route.points.first()
        val b = route.points.last()
        return ok().put("source", "y3").put("distance_km", route.distanceM / 1000).put("duration_min", route.durationS / 60)
            .put("duration_in_traffic_min", route.trafficS / 60)
            .put("a_lat", a.first).put("a_lon", a.second).put("b_lat", b.first).put("b_lon", b.second)
    }

    /**
     * The gateway's resolution of the order's points to the places they match (RouteGeometry.match): each as
     * "city, address[, house]" with the place's coordinates; the confidence is the lower share of A's and B's, the
     * level "street" when both places matched in full, else "partial".
     */
    private fun resolveRoutePoints(ex: HttpExchange): JSONObject? {
        val body = body(ex)
        val a = geometry.match(body.optString("point_a")) ?: return refuse(ex, 404, "point_a_not_found")
        val b = geometry.match(body.optString("point_b")) ?: return refuse(ex, 404, "point_b_not_found")
        fun named(point: String, place: List<String>) = listOfNotNull(place[0], place[1], Regex("\\d+\\p{L}?").find(point)?.value).joinToString(", ")
        val via = body.optString("waypoint").takeIf { it.isNotBlank() }?.let { geometry.match(it) }
        val confidence = minOf(a.second, b.second)
        return ok().put("normalized_a", named(body.optString("point_a"), a.first)).put("normalized_b", named(body.optString("point_b"), b.first))
            .put("normalized_waypoint", via?.let { named(body.optString("waypoint"), it.first) } ?: "")
            .put("a_lat", a.first[2].toDouble()).put("a_lon", a.first[3].toDouble()).put("b_lat", b.first[2].toDouble()).put("b_lon", b.first[3].toDouble())
            .put("confidence", confidence).put("level", if (confidence == 1.0) "street" else "partial")
            .put("mode", body.optString("mode", "shadow")).put("source", "standin")
    }

    /**
     * config.json, naming the address catalog and the address packs served here, their sizes and hashes from the
     * files. Run alone, off Robolectric, the stand-in has no SQLite to write them with and names none.
     */
    private fun config(): JSONObject {
        val config = JSONObject(File(dir, "config.json").readText())
        val files = runCatching { addressFiles }.getOrElse { return config }
        fun artifact(path: String) = JSONObject().put("url", url + path).put("size", files.getValue(path).size).put("sha256", sha256(files.getValue(path)))
        val countries = File(dir, "cities.csv").readLines().filter { it.isNotBlank() && !it.startsWith("#") }.associate { it.split(',').let { c -> c[0] to c[1] } }
        val packs = cities.mapIndexed { i, city ->
            JSONObject().put("id", "pack-$i").put("version", addressVersion).put("country_code", countries[city].orEmpty())
                .put("settlement_names", JSONArray().put(city)).put("tariff_cities", JSONArray().put(city)).put("geocoder", artifact("/address/pack-$i.sqlite"))
        }
        return config.put("address_catalog_manifest", artifact("/address/catalog.sqlite").put("version", addressVersion))
            .put("address_packs_manifest", JSONObject().put("version", addressVersion).put("packs", JSONArray(packs)))
    }

    // ---- address data ----

    /** The cities of the address data, in its order: pack i holds the places of city i. */
    private val cities get() = geometry.places.map { it[0] }.distinct()

    /** The address data's version: the start of its SHA-256. */
    private val addressVersion get() = sha256(geometry.places.joinToString("\n").toByteArray()).take(12)

    private val streetTypes = setOf("ул", "улица", "проспект", "пр", "переулок", "пер", "шоссе", "бульвар", "набережная")

    /** The address catalog (every place) and one pack per city, as SQLite files by their path here; built on first use. */
    private val addressFiles: Map<String, ByteArray> by lazy {
        mapOf("/address/catalog.sqlite" to addressDb(geometry.places)) +
            cities.mapIndexed { i, city -> "/address/pack-$i.sqlite" to addressDb(geometry.places.filter { it[0] == city }) }
    }

    /**
     * An SQLite file of [rows] (city, address, lat, lon) in the tables the catalog and the packs are read from: each
     * city a settlement at its places' mean, each place a street at its point, named by its words and by them
     * without the street type ("ул ленина", "ленина"); no houses, street geometry or POIs.
     */
    private fun addressDb(rows: List<List<String>>): ByteArray {
        val file = File.createTempFile("address", ".sqlite").apply { delete() }
        val towns = rows.map { it[0] }.distinct()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            listOf(
                "CREATE TABLE meta(key TEXT, value TEXT)",
                "CREATE TABLE settlements(id INTEGER, canonical_name TEXT, tariff_city TEXT, lat REAL, lon REAL)",
                "CREATE TABLE settlement_aliases(settlement_id INTEGER, normalized_alias TEXT)",
                "CREATE TABLE streets(id INTEGER, canonical_name TEXT, center_lat REAL, center_lon REAL, settlement_id INTEGER)",
                "CREATE TABLE street_aliases(street_id INTEGER, normalized_alias TEXT)",
                "CREATE TABLE pois(id INTEGER, canonical_name TEXT, settlement_id INTEGER)",
                "CREATE TABLE poi_aliases(poi_id INTEGER, normalized_alias TEXT)",
                "CREATE TABLE address_points(street_id INTEGER, normalized_house TEXT, display_house TEXT, lat REAL, lon REAL)",
                "CREATE TABLE street_geometry_points(street_id INTEGER, sequence INTEGER, lat REAL, lon REAL)",
            ).forEach(db::execSQL)
            db.execSQL("INSERT INTO meta VALUES('schema_version', '2'), ('version', ?)", arrayOf(addressVersion))
            towns.forEachIndexed { i, town ->
                val own = rows.filter { it[0] == town }
                db.execSQL("INSERT INTO settlements VALUES(?, ?, ?, ?, ?)", arrayOf(i + 1, town, town, own.map { it[2].toDouble() }.average(), own.map { it[3].toDouble() }.average()))
                db.execSQL("INSERT INTO settlement_aliases VALUES(?, ?)", arrayOf(i + 1, geometry.words(town).joinToString(" ")))
            }
            rows.forEachIndexed { i, row ->
                db.execSQL("INSERT INTO streets VALUES(?, ?, ?, ?, ?)", arrayOf(i + 1, row[1], row[2].toDouble(), row[3].toDouble(), towns.indexOf(row[0]) + 1))
                val words = geometry.words(row[1])
                setOf(words, words - streetTypes).filter { it.isNotEmpty() }.forEach { db.execSQL("INSERT INTO street_aliases VALUES(?, ?)", arrayOf(i + 1, it.joinToString(" "))) }
            }
        }
        return file.readBytes().also { file.delete() }
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Nominatim's reverse lookup: the nearest city of the table within 50 km, else its error answer. */
    private fun reverse(ex: HttpExchange): JSONObject {
        val q = query(ex)
        val lat = q.getValue("lat").toDouble()
        val lon = q.getValue("lon").toDouble()
        val cities = File(dir, "cities.csv").readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split(',') }
        fun km(c: List<String>): Double {
            val dLat = (c[2].toDouble() - lat) * 111.2
            val dLon = (c[3].toDouble() - lon) * 111.2 * cos(Math.toRadians(lat))
            return sqrt(dLat * dLat + dLon * dLon)
        }
        val nearest = cities.minByOrNull(::km)?.takeIf { km(it) <= 50.0 }
            ?: return JSONObject().put("error", "Unable to geocode")
        return JSONObject().put("display_name", nearest[0])
            .put("address", JSONObject().put("city", nearest[0]).put("country_code", nearest[1]))
    }
}

/** Runs the stand-in for a start command and prints the base URL to pass as -Ds8.server. */
fun main() {
    println(BackendStandIn().start().url)
}
