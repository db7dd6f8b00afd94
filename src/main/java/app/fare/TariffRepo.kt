/*
 * Builds the per-city tariff table that FareCalculator prices fares from, and publishes it into
 * FareCalculator's shared fields. loadTariffs tries three sources in order: tariffs embedded in
 * the server config, rows cached in OrderDatabase, and finally a scrape of the taxi site's tariff
 * page. The scrape path runs fetchTariffs, which downloads the page and cuts out the embedded
 * initialState JSON, then parseInitialState, which sorts each price entry with the label helpers.
 * Whichever source wins, storeTariffs replaces FareCalculator's map, source name, timestamp and
 * city. refreshTariffs forces a scrape and falls back to loadTariffs if it fails.
 */
package app.fare

import android.content.Context
import app.logging.ErrorLogger
import app.orderhistory.CachedTariff
import app.pricing.CityRegistry
import app.pricing.FileLogger
import app.webview.ApiTarget
import app.webview.YandexWebViewRouter
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import ru.s8.price.database.OrderDatabase
import java.util.concurrent.TimeUnit

/**
 * Holds no tariff state of its own apart from the HTTP client; every loaded table lives in
 * FareCalculator's fields, so callers read results there or from the returned list.
 */
object TariffRepo {
    /**
     * Shared by every fetchTariffs call: 10 s to connect and 20 s to read. ApiTarget.redirect runs
     * on each request before it goes out.
     */
    private val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(ApiTarget.redirect)
            .build()

    /**
     * Fetch all tariffs for a city from the Yandex Taxi website.
     * Parses the initialState JSON embedded in the tariff page.
     */
    fun fetchTariffs(cityName: String): List<Tariff> {
        // Resolve slug via registry, then aliases, then transliteration
        val slug = CityRegistry.findByName(cityName)?.slug
                ?: CityRegistry.cityAliases[cityName]
                ?: run {
                    // Transliteration fallback: each lowercased character is replaced through
                    // translitTable, and characters without an entry pass through unchanged.
                    // Spaces and hyphens are then removed, so a name like "Foo Bar-Baz" whose
                    // letters are all absent from the table becomes "foobarbaz".
                    val sb = StringBuilder()
                    for (ch in cityName.lowercase()) {
                        sb.append(CityRegistry.translitTable[ch] ?: ch.toString())
                    }
                    sb.toString()
                            .replace(" ", "")
                            .replace("-", "")
                }

        val url = "https://taxi.yandex.ru/$slug/tariff/"
        // The call is synchronous and blocks the calling thread for up to the client timeouts. A
        // non-2xx status or a missing body yields null, and null, like any thrown exception, makes
        // the method return an empty list.
        val html = try {
            val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
                    .header("Accept-Language", "ru-RU,ru;q=0.9")
                    .header("Accept", "text/html")
                    .build()
            // use closes the response whether or not the body is read, so the connection is
            // released on both branches.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) response.body?.string() else null
            }
        } catch (e: Exception) {
            ErrorLogger.warn("Fetch error: ", e.message, "TariffRepo")
            null
        } ?: return emptyList()

        // Extract initialState JSON, trimming trailing noise
        val marker = "\"initialState\":{"
        // The marker ends with the opening brace, so a missing marker means there is no parseable
        // state and the result is empty rather than an error.
        val markerIdx = html.indexOf(marker)
        if (markerIdx == -1) return emptyList()
        // Subtracting 1 points jsonStart back at the marker's '{'. For example, the marker is 16
        // characters long, so with markerIdx 100 the brace sits at 115. The substring then starts
        // with the object itself and not with the key.
        val jsonStart = markerIdx + marker.length - 1
        // The end is searched from the marker, so an earlier script tag cannot cut the JSON short.
        // Only trailing spaces and one ')' are trimmed before the tag. Anything else that sits
        // there stays in jsonStr.
        var jsonEnd = html.indexOf("</script>", markerIdx)
        if (jsonEnd == -1) return emptyList()
        // Trim trailing spaces
        while (jsonEnd > jsonStart && html[jsonEnd - 1] == ' ') jsonEnd--
        // Drop a trailing ')' before </script>
        if (jsonEnd > jsonStart && html[jsonEnd - 1] == ')') jsonEnd--
        val jsonStr = html.substring(jsonStart, jsonEnd)
        val json = try {
            JSONObject(jsonStr)
        } catch (e: Exception) {
            // A malformed object is reported and turns into an empty list, the same outcome as a
            // network failure.
            ErrorLogger.report("initialState parse error: ", e.message, "TariffRepo")
            return emptyList()
        }

        return parseInitialState(json)
    }

    /**
     * Turns the page state into Tariff objects. A class is kept only if it ends up with a
     * non-negative base (or minimum) price and both meter rates.
     */
    private fun parseInitialState(json: JSONObject): List<Tariff> {
        // Zonal tariff data sits under "bunker" → "zonaltariffdescription", or at the root
        val root = json.optJSONObject("bunker") ?: json

        // A missing description or a missing max_tariffs array means there are no tariffs at all.
        // Neither case counts as an error.
        val zonalDesc = root.optJSONObject("zonaltariffdescription") ?: return emptyList()
        val tariffs = ArrayList<Tariff>()

        val tariffsArray = zonalDesc.optJSONArray("max_tariffs") ?: return emptyList<Tariff>()

        for (i in 0 until tariffsArray.length()) {
            val tariffObj = tariffsArray.optJSONObject(i) ?: continue
            val cls = tariffObj.optString("id", "")
            val name = tariffObj.optString("name", "")
            // Entries without an id are dropped because the id becomes the map key in
            // FareCalculator. A missing name falls back to the id later.
            if (cls.isEmpty()) continue

            // Defaults
            var oncePrice = -1.0
            // -1.0 marks "not found" for the base, minimum and meter rates; the checks after the
            // loop rely on that sentinel. The waiting and included values instead start at fixed
            // defaults that stay in force when the page omits them.
            var perKm = -1.0
            var perMin = -1.0
            var freeWaitingMin = 2
            var paidWaitingPerMin = 6.0
            var includedMinutes = 3.0
            var includedKm = 1.0
            var minPrice = -1.0
            var animalPrice = 0.0
            var skisPrice = 0.0
            var snowboardPrice = 0.0
            var bicyclePrice = 0.0
            var childSeatPrice = 0.0
            var boosterPrice = 0.0
            var cradlePrice = 0.0
            var strollerPrice = 0.0
            var luggagePrice = 0.0
            var extraPassengerPrice = 0.0

            // Navigate intervals → price_groups → prices
            val intervals = tariffObj.optJSONArray("intervals")
            // Every price across all intervals and groups feeds the same variables, so for the
            // base, minimum and waiting values a later entry overwrites an earlier one.
            if (intervals != null) {
                for (j in 0 until intervals.length()) {
                    val interval = intervals.optJSONObject(j) ?: continue
                    val priceGroups = interval.optJSONArray("price_groups") ?: continue
                    for (k in 0 until priceGroups.length()) {
                        val group = priceGroups.optJSONObject(k) ?: continue
                        val pricesArr = group.optJSONArray("prices") ?: continue
                        for (pi in 0 until pricesArr.length()) {
                            val priceObj = pricesArr.optJSONObject(pi) ?: continue
                            val priceId = priceObj.optString("id", "")
                            val priceName = priceObj.optString("name", "")
                            val priceStr = priceObj.optString("price", "")
                            // labelLower (id and name) drives the label branches. nameLower also
                            // includes the price text and is used only for rate detection, because
                            // units often appear only in the price string.
                            val nameLower = "$priceId $priceName $priceStr".lowercase()
                            val labelLower = "$priceId $priceName".lowercase()

                            // Branch order matters. Base and minimum are tested before the rate
                            // checks because the minimum-price stem also contains the per-minute
                            // stem. Free waiting is tested before paid waiting because its
                            // Cyrillic stem contains the paid one, so swapping them would file
                            // free waiting as a paid rate.
                            if (isBasePriceLabel(priceId, priceName)) {
                                // A price text with no digits leaves -1.0 here, which the
                                // post-loop checks treat as unset. Included minutes and km are
                                // taken only when present and non-negative.
                                oncePrice = parsePrice(priceStr)
                                val inclMin = priceObj.optDouble("included_minutes", -1.0)
                                if (inclMin >= 0) includedMinutes = inclMin
                                val inclKm = priceObj.optDouble("included_km", -1.0)
                                if (inclKm >= 0) includedKm = inclKm
                            } else if (isMinPriceLabel(priceId, priceName)) {
                                minPrice = parsePrice(priceStr)
                            } else if (labelLower.contains("free_waiting") || (labelLower.contains("бесплат") && labelLower.contains("ожидан"))) {
                                // Only the first integer in the text is used. If there is no digit
                                // the default stays, and a number too large for Int falls back to
                                // 2.
                                val match = Regex("(\\d+)").find(priceStr)
                                if (match != null) freeWaitingMin = match.groupValues[1].toIntOrNull() ?: 2
                            } else if (labelLower.contains("paid_waiting") || (labelLower.contains("плат") && labelLower.contains("ожидан"))) {
                                paidWaitingPerMin = parsePrice(priceStr)
                            } else if (!isMinPriceLabel(priceId, nameLower) && !isBasePriceLabel(priceId, nameLower)
                                    && (nameLower.contains("meter_inside_area") || nameLower.contains("meter_next_inside_area")
                                    || nameLower.contains("per_km") || nameLower.contains("perkm")
                                    || nameLower.contains("kilometer") || nameLower.contains("kilometre")
                                    || nameLower.contains("per_min") || nameLower.contains("permin")
                                    || nameLower.contains("minute") || isPerKmRate(nameLower) || isPerMinRate(nameLower))) {
                                // Per-km and/or per-minute rate
                                val doubles = Regex("(\\d+[.,]?\\d*)")
                                    .findAll(priceStr)
                                    .mapNotNull { it.value.replace(',', '.').toDoubleOrNull() }
                                    .toList()
                                // One entry can carry both rates. Example: a name containing "per
                                // km" and "per min" with price "15,5 per km, 9 per min" gives
                                // doubles [15.5, 9.0], so perKm is 15.5 and perMin is 9.0. A rate
                                // that is already positive is not overwritten in this combined
                                // case.
                                if (isPerKmRate(nameLower) && isPerMinRate(nameLower) && doubles.size >= 2) {
                                    if (perKm <= 0) perKm = doubles[0]
                                    if (perMin <= 0) perMin = doubles[1]
                                } else {
                                    // A single-rate entry takes its first number only if it is
                                    // positive, and the km test wins over the minute test. Entries
                                    // admitted by the area keywords alone, matching neither
                                    // helper, set nothing.
                                    if (isPerKmRate(nameLower) && (doubles.firstOrNull() ?: -1.0) > 0) perKm = doubles.firstOrNull() ?: -1.0
                                    else if (isPerMinRate(nameLower) && (doubles.firstOrNull() ?: -1.0) > 0) perMin = doubles.firstOrNull() ?: -1.0
                                }
                            } else {
                                // Add-ons match on exact id only, and unknown ids are ignored. A
                                // price that is not positive keeps the 0.0 default, so a digitless
                                // text never stores -1.0 as an extra.
                                when {
                                    priceId == "animaltransport" -> {
                                        val price = parsePrice(priceStr)
                                        if (price > 0) animalPrice = price
                                    }
                                    priceId == "childchair_v2" -> {
                                        val price = parsePrice(priceStr)
                                        if (price > 0) childSeatPrice = price
                                    }
                                    priceId == "booster" -> {
                                        val price = parsePrice(priceStr)
                                        if (price > 0) boosterPrice = price
                                    }
                                    priceId == "ski_equipment" || priceId == "skis" -> {
                                        val price = parsePrice(priceStr)
                                        if (price > 0) skisPrice = price
                                    }
                                    priceId == "snowboard_equipment" || priceId == "snowboard" -> {
                                        val price = parsePrice(priceStr)
                                        if (price > 0) snowboardPrice = price
                                    }
                                    priceId == "bicycle" -> {
                                        val price = parsePrice(priceStr)
                                        if (price > 0) bicyclePrice = price
                                    }
                                    priceId == "cradle" || priceId == "baby_cradle" -> {
                                        val price = parsePrice(priceStr)
                                        if (price > 0) cradlePrice = price
                                    }
                                    priceId == "stroller" -> {
                                        val price = parsePrice(priceStr)
                                        if (price > 0) strollerPrice = price
                                    }
                                    priceId == "luggage" || priceId == "extra_luggage" -> {
                                        val price = parsePrice(priceStr)
                                        if (price > 0) luggagePrice = price
                                    }
                                    priceId == "extra_passenger" -> {
                                        val price = parsePrice(priceStr)
                                        if (price > 0) extraPassengerPrice = price
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // If once/base price was not labeled but minimum was present, use it as final-fare base.
            if (oncePrice < 0 && minPrice >= 0) oncePrice = minPrice
            // Classes with no base and no minimum are skipped silently. Missing meter rates are
            // logged first because the class was otherwise usable.
            if (oncePrice < 0) continue
            if (perKm < 0 || perMin < 0) {
                FileLogger.warning("TariffRepo", "tariffs_incomplete source=yandex class=$cls missing=meter_rate")
                continue
            }
            // Forces minPrice ≥ oncePrice. For example, with base 99, a minimum of 150 stays 150,
            // a minimum of 80 becomes 99, and an absent minimum (-1) becomes 99.
            if (minPrice <= 0 || minPrice <= oncePrice) minPrice = oncePrice
            // petPrice and extras.animalPrice receive the same scraped value.
            tariffs.add(Tariff(
                tariffClass = cls,
                displayName = name.ifEmpty { cls },
                oncePrice = oncePrice,
                perKm = perKm,
                perMin = perMin,
                freeWaitingMin = freeWaitingMin,
                paidWaitingPerMin = paidWaitingPerMin,
                includedMinutes = includedMinutes,
                includedKm = includedKm,
                minPrice = minPrice,
                petPrice = animalPrice,
                extras = TariffExtras(
                    animalPrice = animalPrice,
                    skisPrice = skisPrice,
                    snowboardPrice = snowboardPrice,
                    bicyclePrice = bicyclePrice,
                    childSeatPrice = childSeatPrice,
                    boosterPrice = boosterPrice,
                    cradlePrice = cradlePrice,
                    strollerPrice = strollerPrice,
                    luggagePrice = luggagePrice,
                    extraPassengerPrice = extraPassengerPrice,
                ),
            ))
        }

        return tariffs
    }

    /**
     * Input is lowercased again, so the helper also works on raw strings. A bare kilometre stem
     * counts only next to a currency stem, the ruble sign or the "за " token, which keeps plain
     * distance mentions from matching.
     */
    private fun isPerKmRate(value: String): Boolean {
        val lower = value.lowercase()
        return lower.contains("/км") ||
            (lower.contains("км") && (lower.contains("руб") || lower.contains("₽") || lower.contains("за "))) ||
            lower.contains("/km") ||
            lower.contains("per km") ||
            lower.contains("kilometer") ||
            lower.contains("kilometre")
    }

    /**
     * Mirrors isPerKmRate for minutes. The minute stem also matches minimum-price labels, so
     * callers must rule those out first, as the rate branch does.
     */
    private fun isPerMinRate(value: String): Boolean {
        val lower = value.lowercase()
        return lower.contains("/мин") ||
            (lower.contains("мин") && (lower.contains("руб") || lower.contains("₽") || lower.contains("за "))) ||
            lower.contains("/min") ||
            lower.contains("per min") ||
            lower.contains("minute")
    }

    /**
     * id and name are joined with a space, so the stem may sit in either one.
     */
    private fun isMinPriceLabel(id: String, name: String): Boolean {
        val lower = "$id $name".lowercase()
        return lower.contains("min_price") || lower.contains("миним")
    }

    /**
     * Any one of these stems in the id or name marks the entry as the base (boarding) price.
     */
    private fun isBasePriceLabel(id: String, name: String): Boolean {
        val lower = "$id $name".lowercase()
        return lower.contains("once_price") ||
            lower.contains("посад") ||
            lower.contains("подач") ||
            lower.contains("base_price") ||
            lower.contains("start_price")
    }

    /**
     * Debug line only: it records the count and, when an intercity class exists, its base/km/min
     * triple, otherwise a dash.
     */
    private fun logTariffs(source: String, tariffs: List<Tariff>, city: String) {
        val inter = tariffs.find { it.tariffClass == "intercity" }
        val interStr = if (inter != null) "${inter.oncePrice}/${inter.perKm}/${inter.perMin}" else "—"
        FileLogger.debug("TariffRepo", "Tariffs $source for $city (${tariffs.size}); intercity=$interStr")
    }

    /**
     * Each top-level key of the city's config object is a tariff class. Unlike the scraped path,
     * missing waiting and included values default to 0, minPrice defaults to oncePrice without the
     * ≥ oncePrice clamp, and iteration order follows the JSON keys.
     */
    private fun parseConfigTariffs(json: JSONObject): ArrayList<Tariff> {
        val tariffs = ArrayList<Tariff>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val obj = json.optJSONObject(key) ?: continue
            // Presence and value are checked separately so the log tells a missing key ("missing")
            // apart from a present but unusable one ("invalid").
            if (!obj.has("oncePrice") || !obj.has("perKm") || !obj.has("perMin")) {
                FileLogger.warning("TariffRepo", "tariffs_incomplete source=config class=$key missing=base_rate")
                continue
            }
            val oncePrice = obj.optDouble("oncePrice", -1.0)
            val perKm = obj.optDouble("perKm", -1.0)
            val perMin = obj.optDouble("perMin", -1.0)
            // optDouble returns the -1.0 fallback for non-numeric values, so those land here along
            // with explicit negatives.
            if (oncePrice < 0 || perKm < 0 || perMin < 0) {
                FileLogger.warning("TariffRepo", "tariffs_incomplete source=config class=$key invalid=base_rate")
                continue
            }
            val extrasObj = obj.optJSONObject("extras")
            // With no extras object, every add-on price is 0.0.
            tariffs.add(Tariff(
                tariffClass = key,
                displayName = obj.optString("displayName", key),
                oncePrice = oncePrice,
                perKm = perKm,
                perMin = perMin,
                freeWaitingMin = obj.optInt("freeWaitingMin", 0),
                paidWaitingPerMin = obj.optDouble("paidWaitingPerMin", 0.0),
                includedMinutes = obj.optDouble("includedMinutes", 0.0),
                includedKm = obj.optDouble("includedKm", 0.0),
                minPrice = obj.optDouble("minPrice", oncePrice),
                petPrice = obj.optDouble("petPrice", 0.0),
                extras = TariffExtras(
                    animalPrice = extrasObj?.optDouble("animalPrice", 0.0) ?: 0.0,
                    skisPrice = extrasObj?.optDouble("skisPrice", 0.0) ?: 0.0,
                    snowboardPrice = extrasObj?.optDouble("snowboardPrice", 0.0) ?: 0.0,
                    bicyclePrice = extrasObj?.optDouble("bicyclePrice", 0.0) ?: 0.0,
                    childSeatPrice = extrasObj?.optDouble("childSeatPrice", 0.0) ?: 0.0,
                    boosterPrice = extrasObj?.optDouble("boosterPrice", 0.0) ?: 0.0,
                    cradlePrice = extrasObj?.optDouble("cradlePrice", 0.0) ?: 0.0,
                    strollerPrice = extrasObj?.optDouble("strollerPrice", 0.0) ?: 0.0,
                    luggagePrice = extrasObj?.optDouble("luggagePrice", 0.0) ?: 0.0,
                    extraPassengerPrice = extrasObj?.optDouble("extraPassengerPrice", 0.0) ?: 0.0,
                ),
            ))
        }
        return tariffs
    }

    /**
     * Returns the first number in the text, with a comma read as the decimal point, or -1.0 if
     * there is no digit. For example, "from 99,50" gives 99.5.
     */
    private fun parsePrice(str: String): Double {
        return Regex("(\\d+[.,]?\\d*)")
            .findAll(str)
            .mapNotNull { it.value.replace(',', '.').toDoubleOrNull() }
            .toList()
            .firstOrNull() ?: -1.0
    }

    /**
     * Load tariffs for a city: from server config first, then from the persistent cache, or fetch from Yandex.
     * Cache TTL: 24 hours. Returns the tariffs.
     */
    suspend fun loadTariffs(context: Context, city: String, requireFresh: Boolean): List<Tariff> {
        // Switching cities clears FareCalculator first, so the old city's table is not served
        // while this one loads.
        if (!FareCalculator.isCurrentCity(city)) {
            FareCalculator.reset()
        }

        // Server config tariffs (highest priority — no need to fetch from Yandex)
        val configTariffsJson = YandexWebViewRouter.config?.tariffs
        val configTariffs = if (!configTariffsJson.isNullOrBlank()) {
            try {
                val json = JSONObject(configTariffsJson)
                // The city name is tried as the key first, then the referral name from
                // CityRegistry. If neither matches, the result is empty and the cache is tried
                // next.
                val cityKey = json.optJSONObject(city)
                    ?: json.optJSONObject(CityRegistry.getTariffReferral(city))
                if (cityKey != null) parseConfigTariffs(cityKey) else emptyList()
            } catch (e: Exception) {
                ErrorLogger.warn("config tariffs parse error: ", e.message, "TariffRepo")
                emptyList()
            }
        } else {
            emptyList()
        }
        // Config tariffs are published with timestamp 0 and never written to the database, so they
        // are re-read from config on each load.
        if (configTariffs.isNotEmpty()) {
            storeTariffs(configTariffs, city, "server_config", 0L)
            logTariffs("from Acme config", configTariffs, city)
            return configTariffs
        }

        val db = OrderDatabase.getInstance(context)
        val cached = db.priceDao().getTariffsForCity(city)
        val lastUpdated = db.priceDao().getLastUpdated(city) ?: 0L
        // Cached rows are rebuilt into Tariff objects, and any row with a negative base or rate is
        // dropped with a warning, matching the checks applied to fresh data.
        val cachedTariffs = cached.map { entity ->
            Tariff(
                entity.tariffClass, entity.displayName,
                entity.oncePrice, entity.perKm, entity.perMin,
                entity.freeWaitingMin, entity.paidWaitingPerMin,
                entity.includedMinutes, entity.includedKm, entity.minPrice,
                entity.petPrice,
                TariffExtras(
                    animalPrice = entity.animalPrice,
                    skisPrice = entity.skisPrice,
                    snowboardPrice = entity.snowboardPrice,
                    bicyclePrice = entity.bicyclePrice,
                    childSeatPrice = entity.childSeatPrice,
                    boosterPrice = entity.boosterPrice,
                    cradlePrice = entity.cradlePrice,
                    strollerPrice = entity.strollerPrice,
                    luggagePrice = entity.luggagePrice,
                    extraPassengerPrice = entity.extraPassengerPrice,
                ),
            )
        }.filter { tariff ->
            val valid = tariff.oncePrice >= 0 && tariff.perKm >= 0 && tariff.perMin >= 0
            if (!valid) FileLogger.warning("TariffRepo", "tariffs_incomplete source=cache class=${tariff.tariffClass}")
            valid
        }

        // 24 h = 86,400,000 ms.
        val ttl = 24 * 60 * 60 * 1000L
        val age = System.currentTimeMillis() - lastUpdated
        // lastUpdated 0 means never stored, and a negative age means the clock went backwards;
        // both count as stale.
        val cacheFresh = lastUpdated > 0 && age >= 0 && age < ttl
        // Stale rows are still returned when the caller does not require freshness. For example,
        // rows 25 h old are returned as "persistent_cache_stale" with requireFresh false, but
        // trigger a fetch with requireFresh true.
        if (cachedTariffs.isNotEmpty() && (cacheFresh || !requireFresh)) {
            storeTariffs(cachedTariffs, city, if (cacheFresh) "persistent_cache" else "persistent_cache_stale", lastUpdated)
            val elapsed = System.currentTimeMillis() - lastUpdated
            // A negative age is clamped to 0 for the log. For example, 5,400,000 ms elapsed shows
            // as 90 min.
            val ageMin = (if (elapsed < 0) 0L else elapsed) / 60000
            logTariffs("from persistent CACHE (age ${ageMin}min)", cachedTariffs, city)
            return cachedTariffs
        }

        // Cache is stale or empty — fetch fresh
        val fetched = fetchTariffs(city)
        if (fetched.isEmpty()) {
            // If the fetch fails, stale rows that were skipped because freshness was required are
            // still better than nothing, and they are published with their old timestamp.
            if (cachedTariffs.isNotEmpty()) {
                storeTariffs(cachedTariffs, city, "persistent_cache_stale", lastUpdated)
                FileLogger.warning("TariffRepo", "tariffs_stale_cache_used city=$city updatedAt=$lastUpdated refresh_failed=true")
                return cachedTariffs
            }
            // With every source failed, FareCalculator is cleared so no other city's table stays
            // active.
            FileLogger.warning("TariffRepo", "runtime_tariffs_missing city=$city: config/cache/fetch failed")
            FareCalculator.reset()
            return emptyList()
        }

        val now = System.currentTimeMillis()
        // Unlike refreshTariffs, no deleteForCity runs before this insert. The same now is used
        // for the rows and for FareCalculator, so both report the same age.
        db.priceDao().insertAll(fetched.map { CachedTariff.fromTariff(city, it, now) })
        storeTariffs(fetched, city, "yandex_tariff", now)
        logTariffs("FETCHED from Yandex", fetched, city)
        return fetched
    }

    /** Force refresh tariffs for a city from Yandex. */
    suspend fun refreshTariffs(context: Context, city: String): List<Tariff> {
        // Same city-switch reset as loadTariffs, done before the network call.
        if (!FareCalculator.isCurrentCity(city)) {
            FareCalculator.reset()
        }

        // This scrapes even when server config has tariffs for the city. Config takes over again
        // only through the loadTariffs fallback.
        val fetched = fetchTariffs(city)
        if (fetched.isEmpty()) {
            // requireFresh false lets any cached rows win. If config and cache are both empty,
            // loadTariffs calls fetchTariffs a second time.
            return loadTariffs(context, city, false)
        }

        val now = System.currentTimeMillis()
        val db = OrderDatabase.getInstance(context)
        // The city's old rows are removed first, so classes missing from the new fetch do not
        // survive in the cache.
        db.priceDao().deleteForCity(city)
        db.priceDao().insertAll(fetched.map { CachedTariff.fromTariff(city, it, now) })
        storeTariffs(fetched, city, "yandex_tariff", now)
        return fetched
    }

    /**
     * The map is cleared before it is refilled, so classes from a previous load never mix in, and
     * a duplicate class keeps its later entry. currentCity is nulled first and set only after the
     * map, source and timestamp are all written.
     */
    private fun storeTariffs(tariffs: List<Tariff>, city: String, source: String, updatedAt: Long) {
        FareCalculator.currentCity = null
        FareCalculator.tariffs.clear()
        tariffs.forEach { FareCalculator.tariffs[it.tariffClass] = it }
        FareCalculator.sourceName = source
        FareCalculator.lastUpdated = updatedAt
        FareCalculator.currentCity = city
    }
}
