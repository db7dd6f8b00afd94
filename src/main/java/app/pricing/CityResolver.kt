package app.pricing

import accessibility.screen.AddressParser

// Matches city names inside a text, chooses a single city from the candidates,
// and picks the candidate nearest to given coordinates.
object CityResolver {

    /**
     * The city list: every registry city, billed in its tariff city's region. The registry keeps
     * no other names for its cities, so none has aliases.
     */
    val cities: List<CityName>
        get() = CityRegistry.loadCities().map {
            CityName(it.name, CityRegistry.getTariffReferral(it.name), emptyList(), it.lat, it.lon)
        }

    // LazyFactory kinds 0, 1, 2 and 7 build these.
    /** Lowercase names and aliases to their city; on a repeated key the last city wins. */
    @Suppress("UNCHECKED_CAST")
    val cityIndex: Map<String, CityName> by lazy { LazyFactory(0)() as Map<String, CityName> }

    /** City names, longest first, so a name precedes any shorter name it contains. */
    @Suppress("UNCHECKED_CAST")
    val cityNames: List<String> by lazy { LazyFactory(1)() as List<String> }

    /** Lowercase aliases with their city, longest first. */
    @Suppress("UNCHECKED_CAST")
    val aliases: List<Pair<String, CityName>> by lazy { LazyFactory(2)() as List<Pair<String, CityName>> }

    /**
     * Normalized names and aliases to the city's name; regions are left out, an alias never replaces
     * a key. AddressParser reads it as its alias map.
     */
    @Suppress("UNCHECKED_CAST")
    internal val nameIndex: Map<String, String> by lazy { LazyFactory(7)() as Map<String, String> }

    /** All word-bounded matches in the given text, with positions.
     *  Multiple position-distinct hits are kept so the resolver can disambiguate
     *  by proximity. Matches overlapping an already accepted match are skipped. */
    fun findMatches(text: String): ArrayList<CityCandidate> {
        val lower = text.lowercase()
        val result = ArrayList<CityCandidate>()
        val coveredRanges = ArrayList<IntRange>()

        // The order of cityNames sets priority, since earlier names claim text positions first.
        // Aliases run after all names, so a name always wins an overlapping alias.
        for (city in cityNames) {
            if (city.length < 3) continue
            val cLower = city.lowercase()
            var idx = lower.indexOf(cLower)
            while (idx >= 0) {
                if (!isWordBounded(idx, cLower.length, lower)) { idx = lower.indexOf(cLower, idx + cLower.length); continue }
                if (overlaps(coveredRanges, idx, cLower.length)) {
                    idx = lower.indexOf(cLower, idx + cLower.length); continue
                }
                val cityObj = cityIndex[cLower]
                if (cityObj == null) { idx = lower.indexOf(cLower, idx + cLower.length); continue }
                result.add(CityCandidate(cityObj, city, idx))
                // The range is inclusive at both ends, so it also claims the character just after
                // the match: "rome" at 5 covers 5..9.
                coveredRanges.add(idx..idx + cLower.length)
                idx = lower.indexOf(cLower, idx + cLower.length)
            }
        }

        // Aliases
        for ((alias, city) in aliases) {
            if (alias.length < 3) continue
            // The alias is searched as-is in the lowercased text, so only a lowercase alias can
            // match.
            var idx = lower.indexOf(alias)
            while (idx >= 0) {
                if (!isWordBounded(idx, alias.length, lower)) { idx = lower.indexOf(alias, idx + alias.length); continue }
                if (overlaps(coveredRanges, idx, alias.length)) {
                    idx = lower.indexOf(alias, idx + alias.length); continue
                }
                result.add(CityCandidate(city, alias, idx))
                coveredRanges.add(idx..idx + alias.length)
                idx = lower.indexOf(alias, idx + alias.length)
            }
        }

        // Stable sort, longer snippets first.
        result.sortByDescending { it.matchedBy.length }
        return result
    }

    fun overlaps(ranges: ArrayList<IntRange>, start: Int, length: Int): Boolean {
        val span = start..start + length
        return ranges.any { range -> range.any { it in span } }
    }

    fun isWordBounded(start: Int, length: Int, text: String): Boolean {
        // Only letters break a boundary, so digits and punctuation count as separators: "rome2"
        // still matches "rome".
        val before = start == 0 || !text[start - 1].isLetter()
        val after = start + length >= text.length || !text[start + length].isLetter()
        return before && after
    }

    /** Returns just the city name. */
    fun findCityName(text: String): String? {
        val candidate = findMatches(text).let { matches ->
            val detectedCityName = ""
            when {
                matches.isEmpty() -> null
                matches.map { it.city.name }.distinct().size == 1 -> matches[0].city
                detectedCityName.isEmpty() -> matches[0].city
                else -> {
                    val coords = getCoordinates(detectedCityName)
                    if (coords != null) {
                        closestMatch(matches, coords.first, coords.second)?.city
                    } else matches[0].city
                }
            }
        }
        return candidate?.name
    }

    fun getCoordinates(cityName: String): Pair<Double, Double>? {
        // Prefer the hub registry; fall back to the city list.
        CityRegistry.findByName(cityName)?.let { return it.lat to it.lon }
        val entry = cities.firstOrNull { it.name == cityName }
        // A zero in either lat or lon counts as no coordinates.
        if (entry != null && entry.lat != 0.0 && entry.lon != 0.0) return entry.lat to entry.lon
        return null
    }

    fun resolveCityName(
        text: String,
        lat: Double,
        lon: Double,
        detectedCityName: String
    ): String? {
        val matches = findMatches(text)
        if (matches.isEmpty()) return null

        // Single distinct city → unambiguous.
        val distinct = matches.map { it.city.name }.distinct()
        if (distinct.size == 1) return matches[0].city.name

        // Multiple distinct cities → pick by coordinates
        val (effLat, effLon) = when {
            // A zero in either coordinate means no user location.
            lat != 0.0 && lon != 0.0 -> lat to lon
            // The returns inside this when exit the function with the first, longest match.
            detectedCityName.isNotBlank() -> getCoordinates(detectedCityName) ?: return matches[0].city.name
            else -> return matches[0].city.name
        }
        return closestMatch(matches, effLat, effLon)?.city?.name
    }

    fun resolveCity(text: String): String? = resolveCityName(text, 0.0, 0.0, "")

    /** The city that a whole text names, by its name or an alias; null for any other text. */
    fun byName(text: String): String? = nameIndex[AddressParser.normalizeName(text)]

    /** Among multiple mentions, return the one whose coordinate is nearest the user. */
    fun closestMatch(
        matches: ArrayList<CityCandidate>,
        userLat: Double,
        userLon: Double
    ): CityCandidate? {
        if (matches.isEmpty()) return null
        if (matches.size == 1) return matches[0]

        // This keeps the first, longest-snippet candidate for each city name.
        val unique = matches.distinctBy { it.city.name }
        if (unique.size == 1) return unique[0]

        data class Ranked(val candidate: CityCandidate, val dist: Double)
        val ranked = unique.mapNotNull { candidate ->
            val (cityLat, cityLon) = getCoordinates(candidate.city.name) ?: return@mapNotNull null
            val distance = CityRegistry.haversineKm(userLat, userLon, cityLat, cityLon)
            Ranked(candidate, distance)
        }
        // Return the closest by distance.
        return ranked.minByOrNull { it.dist }?.candidate ?: unique.first()
    }

}
