/*
 * Searches an offline SQLite address pack for streets and houses that match a free-text pickup
 * address, and turns a single unambiguous match into a coordinate anchor. resolveOffline finds and
 * opens the best pack and calls findStreetCandidates, which joins aliases to streets and
 * settlements for each normalized variant and asks findHouseLocation for a point. It then narrows
 * the results with filterCandidates, folds near-duplicates with mergeNearby and groups them by
 * logicalId. A result comes back only when exactly one logical street remains. buildResult and
 * pickSettlement shape a ResolvedOrigin from a chosen candidate.
 */
package app.address

import android.database.sqlite.SQLiteDatabase
import app.pricing.CityRegistry
import app.pricing2.RideUtils
import java.io.IOException
import java.util.Locale

/** Offline street/house candidate search and pickup resolution over address packs. */
internal object AddressLookup {
    fun findStreetCandidates(db: SQLiteDatabase, request: Request, strictOrigin: DistanceAnchor?): List<AddressCandidate> {
        // A failed query or a schema_version other than "2" counts as unsupported, so the search
        // returns an empty list instead of throwing.
        val schemaSupported = try { db.rawQuery("SELECT value FROM meta WHERE key = 'schema_version'", null).use { c -> c.moveToFirst() && c.getString(0) == "2" } } catch (e: Exception) { false }
        if (!schemaSupported) return emptyList()
        // Takes the first house-like token: an optional "д." prefix, then 1–5 digits with an
        // optional letter and an optional "/" or "-" suffix, found at the start or after a comma
        // or space. For example, "ул. Ленина, д. 12а/3" gives "12а/3". The second pattern runs
        // only when the first finds nothing.
        val houseMatch = Regex("(?:^|[,\\s])(?:д\\.?\\s*)?(\\d{1,5}[\\p{L}]?(?:[/-]\\d+[\\p{L}]?)?)", RegexOption.IGNORE_CASE).find(request.originAddress)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
            ?: Regex("(?:^|[,\\\\s])(?:\\\\u0434\\\\.?\\\\s*)?(\\\\d{1,5}[A-Za-z\\\\u0410-\\\\u044f]?(?:[/-]\\\\d+[A-Za-z\\\\u0410-\\\\u044f]?)?)").find(request.originAddress)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
        // Keyed by street id plus coordinates, so a point reached through several alias variants
        // is kept once, in first-seen order.
        val out = LinkedHashMap<String, AddressCandidate>()
        AddressNormalizer.extractVariants(request.originAddress).forEach { variant ->
            db.rawQuery("""
                SELECT DISTINCT st.id, st.canonical_name, st.center_lat, st.center_lon,
                       s.canonical_name, s.tariff_city, s.lat, s.lon
                FROM street_aliases sa
                JOIN streets st ON st.id = sa.street_id
                JOIN settlements s ON s.id = st.settlement_id
                WHERE sa.normalized_alias = ?
            """.trimIndent(), arrayOf(variant)).use { cursor ->
                while (cursor.moveToNext()) {
                    val streetId = cursor.getLong(0); val street = cursor.getString(1).orEmpty(); val settlement = cursor.getString(4).orEmpty(); val tariffCity = cursor.getString(5).orEmpty().ifBlank { settlement }
                    // Each axis of a 0.0 street centre falls back on its own to the settlement's
                    // coordinate.
                    val fallbackLat = cursor.getDouble(2).takeIf { it != 0.0 } ?: cursor.getDouble(6); val fallbackLon = cursor.getDouble(3).takeIf { it != 0.0 } ?: cursor.getDouble(7)
                    // Streets for which no valid point can be found are skipped.
                    val point = findHouseLocation(db, streetId, houseMatch, fallbackLat, fallbackLon, strictOrigin) ?: continue
                    // Street-level points carry no display house, so the parsed house text is kept
                    // instead.
                    val house = point.house.ifBlank { houseMatch.orEmpty() }
                    val id = "$streetId:${point.lat}:${point.lon}"
                    // Combines the settlement with the street, type-stripped when stripStreetType
                    // returns non-null and ignoring the house. resolveOffline groups on this value
                    // to test for a single answer.
                    val logical = AddressNormalizer.normalize(settlement) + "|" + (AddressNormalizer.stripStreetType(AddressNormalizer.normalize(street)) ?: AddressNormalizer.normalize(street))
                    out.putIfAbsent(id, AddressCandidate(settlement, tariffCity, street, house, point.lat, point.lon, point.exactHouse, id, logical))
                }
            }
        }
        return out.values.toList()
    }

    /**
     * Tries an exact house row first. Next comes the geometry point nearest strictOrigin, or the
     * first point by sequence when strictOrigin is null. Last is the fallback coordinate. Returns
     * null when none of these passes isValidCoordinate.
     */
    @Throws(IOException::class)
    fun findHouseLocation(db: SQLiteDatabase, streetId: Long, house: String?, fallbackLat: Double, fallbackLon: Double, strictOrigin: DistanceAnchor?): Point? {
        if (!house.isNullOrBlank()) {
            // The house is normalized and stripped of spaces to match normalized_house, and only
            // the first returned row is used.
            db.rawQuery("SELECT display_house, lat, lon FROM address_points WHERE street_id = ? AND normalized_house = ? LIMIT 2", arrayOf(streetId.toString(), AddressNormalizer.normalize(house).replace(" ", ""))).use { cursor ->
                if (cursor.moveToFirst()) return Point(cursor.getDouble(1), cursor.getDouble(2), cursor.getString(0).orEmpty(), true)
            }
        }
        val geometry = mutableListOf<Point>()
        // Only the first 80 points by sequence are read, so the nearest-point search is limited to
        // them.
        db.rawQuery("SELECT lat, lon FROM street_geometry_points WHERE street_id = ? ORDER BY sequence LIMIT 80", arrayOf(streetId.toString())).use { cursor -> while (cursor.moveToNext()) geometry += Point(cursor.getDouble(0), cursor.getDouble(1), "", false) }
        val anchor = if (strictOrigin != null) geometry.minByOrNull { CityRegistry.haversineKm(strictOrigin.lat, strictOrigin.lon, it.lat, it.lon) } else geometry.firstOrNull()
        // An anchor with invalid coordinates falls through to the fallback, which is checked in
        // the same way.
        return anchor?.takeIf { AddressLookup.isValidCoordinate(it.lat, it.lon) } ?: Point(fallbackLat, fallbackLon, "", false).takeIf { AddressLookup.isValidCoordinate(it.lat, it.lon) }
    }

    /**
     * Returns null when the policy flag is off, no app context or pack is available, or the
     * candidates form zero or several logical groups.
     */
    fun resolveOffline(address: String, confirmedSettlement: String, confirmedTariffCity: String): AddressAnchor? {
        if (RideUtils.loadPolicy().offlinePickupResolution.enabled) {
            val cityCode = CityRegistry.getCountryCode(confirmedTariffCity).uppercase(Locale.ROOT)
            val pack = if (AddressPacks.appContext != null) AddressPacks.findBestPack(confirmedSettlement, confirmedTariffCity, cityCode, null, null)?.let { AddressPacks.openPack(it) } else null
            if (pack != null) {
                val request = Request(address, confirmedSettlement, confirmedTariffCity, 0.0, null)
                val all = findStreetCandidates(pack.database, request, null)
                // When filtering leaves nothing, the unfiltered list is used instead, so an empty
                // settlement match does not block resolution.
                val filtered = filterCandidates(all, AddressNormalizer.matchCandidates(address, pack.spec.settlementNames), request)
                // mergeNearby rewrites the logicalIds of close duplicates before grouping, so they
                // count as one group.
                val grouped = mergeNearby(filtered.ifEmpty { all }).groupBy { it.logicalId }
                if (grouped.size == 1) {
                    // Exact-house points sort first, then by ascending id string, so the same pack
                    // always gives the same pick.
                    val best = grouped.values.first().sortedWith(compareByDescending<AddressCandidate> { it.exactHouse }.thenBy { it.id }).firstOrNull()
                    if (best != null) {
                        val normalized = AddressNormalizer.normalize(address)
                        // Districts, complexes and transport hubs don't pin a single building, so the radius widens.
                        val radius = if (listOf("микрорайон", "мкр", "жилой комплекс", "жк", "аэропорт", "терминал", "вокзал", "станция", "молл", "mall", "трц", "тц").any { normalized.contains(it) }) 8.0 else if (best.exactHouse) 1.2 else 4.0
                        // Worked radii: a text containing "тц" gives 8.0, an exact house gives
                        // 1.2, and a street-level point gives 4.0.
                        return AddressAnchor(address, best.latitude, best.longitude, best.settlement, best.tariffCity, pack.spec.packId, radius)
                    }
                }
            }
        }
        return null
    }

    /**
     * Keeps a candidate whose normalized settlement or tariff city appears in pickupSettlements,
     * which are compared as given. A candidate in the confirmed tariff city is also kept, but only
     * if some pickup settlement equals the confirmed settlement or tariff city. The result is
     * de-duplicated by id, and an empty pickupSettlements set yields an empty list.
     */
    fun filterCandidates(all: List<AddressCandidate>, pickupSettlements: Set<String>, request: Request): List<AddressCandidate> {
        if (pickupSettlements.isEmpty()) return emptyList()
        // Blank confirmed values are dropped so an empty string cannot count as a match.
        val confirmed = setOf(AddressNormalizer.normalize(request.confirmedSettlement), AddressNormalizer.normalize(request.confirmedTariffCity)).filter { it.isNotBlank() }.toSet()
        val confirmedPickup = pickupSettlements.any { it in confirmed }
        val requestedTariff = AddressNormalizer.normalize(request.confirmedTariffCity)
        return all.filter { candidate ->
            val s = AddressNormalizer.normalize(candidate.settlement)
            val tc = AddressNormalizer.normalize(candidate.tariffCity)
            s in pickupSettlements || tc in pickupSettlements || (confirmedPickup && requestedTariff.isNotBlank() && tc == requestedTariff)
        }.distinctBy { it.id }
    }

    /**
     * Returns the input in the same order and length, changing only logicalIds.
     */
    fun mergeNearby(candidates: List<AddressCandidate>): List<AddressCandidate> {
        val merged = mutableListOf<AddressCandidate>()
        return candidates.map { candidate ->
            val street = AddressNormalizer.normalize(candidate.street)
            val house = AddressNormalizer.normalize(candidate.house)
            // A later candidate joins a kept one only with the same normalized street and house,
            // the same exactHouse, and a haversineKm distance of at most 0.35. It is compared only
            // against kept primaries, so matches do not chain.
            val primary = merged.firstOrNull { AddressNormalizer.normalize(it.street) == street && AddressNormalizer.normalize(it.house) == house && it.exactHouse == candidate.exactHouse && CityRegistry.haversineKm(it.latitude, it.longitude, candidate.latitude, candidate.longitude) <= 0.35 }
            // For example, two "Ленина 5" exact points 0.2 apart get the first one's logicalId,
            // while a third point 0.5 from the first stays separate.
            if (primary == null) { merged += candidate; candidate } else candidate.copy(logicalId = primary.logicalId)
        }
    }

    fun pickSettlement(candidate: AddressCandidate, pickupSettlements: Set<String>, request: Request): String {
        // A blank candidate settlement falls back to the confirmed settlement.
        return candidate.settlement.ifBlank { request.confirmedSettlement }
    }

    fun buildResult(candidate: AddressCandidate, distanceKm: Double?, candidateCount: Int, reason: String, settlement: String, pack: AddressPacks.OpenPack): ResolvedOrigin {
        val policy = RideUtils.loadPolicy()
        val lines = mutableListOf(settlement, candidate.street)
        // The house is skipped when the street text already contains it, ignoring case. For
        // example, street "Ленина 5" with house "5" gives "Town, Ленина 5".
        if (candidate.house.isNotBlank() && !candidate.street.contains(candidate.house, ignoreCase = true)) lines += candidate.house
        // Blank parts are dropped before joining, and the radius comes from the policy based on
        // exactHouse.
        return ResolvedOrigin(lines.filter { it.isNotBlank() }.joinToString(", "), candidate.settlement, candidate.tariffCity, candidate.latitude, candidate.longitude, if (candidate.exactHouse) policy.offlinePickupResolution.houseEndpointRadiusKm else policy.offlinePickupResolution.streetEndpointRadiusKm, distanceKm, candidateCount, reason, pack.spec.packId)
    }

    /**
     * Rejects NaN, out-of-range values and exactly (0, 0), the same zero-as-unset rule used for
     * street centres.
     */
    fun isValidCoordinate(lat: Double, lon: Double): Boolean = !lat.isNaN() && !lon.isNaN() && lat in -90.0..90.0 && lon in -180.0..180.0 && !(lat == 0.0 && lon == 0.0)
}
