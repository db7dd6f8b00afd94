/*
 * Turns free-text Russian addresses into ordered lists of alternative spellings for each route
 * point, then into whole-route combinations of those spellings. resolveAddresses drives the work.
 * Each address is cleaned by normalizeSeparators, split into a street part by extractStreetAddress
 * and a settlement by detectSettlement or the CityResolver lookups, and checked against the SQL
 * catalog in AddressCatalog.database. It is then widened with PlaceStore places, airport and mall
 * labels from buildVariants, and city prefixes from qualifyWithCity. The per-point lists are
 * deduplicated and fed to addCombination and collectCombinations, which put the all-first-choice
 * route first and return at most 24 routes. The object keeps no mutable state of its own and reads
 * CityResolver.nameIndex, PlaceStore and the catalog database on each call.
 */
package accessibility.screen

import android.util.Log
import app.address.AddressCatalog
import app.address.AddressNormalizer
import app.address.Candidate
import app.address.CatalogRow
import app.address.Match
import app.address.RowComparator
import app.address.ScoreComparator
import app.address.SettlementMatch
import app.data.PlaceStore
import app.pricing.CityResolver
import java.util.Locale

/**
 * The fields below are fixed word lists and precompiled patterns; only aliasMap can change,
 * because it is reread from CityResolver on every access.
 */
object AddressParser {
    /**
     * findSettlement and isSettlement compare these as a whole leading word followed by a space,
     * after the input is lowercased and ё is replaced by е.
     */
    private val settlementTypes = listOf(
        "село", "поселок", "посёлок", "деревня",
        "хутор"
    )
    /**
     * isGardenSettlement turns every run of characters other than а-я, a-z and digits into one
     * space before comparing, so "С/Т" and "с.т." both become "с т" and match the two-word entry.
     */
    private val gardenTypes = listOf(
        "ст", "с т", "снт", "днп", "тсн",
        "садоводческое",
        "садовое товарищество", "садовое общество",
        "садоводческое общество",
        "садоводческое товарищество"
    )
    /**
     * extractCity splits its candidate on spaces and hyphens and rejects it when any word is in
     * this set, so "Ленина ул", or any segment containing a lone "д" word, is not taken for a
     * city.
     */
    private val streetTypes = setOf(
        "улица", "улиц", "ул", "проспект", "просп", "пр-т",
        "переулок", "перул", "пер", "шоссе", "ш", "трасса",
        "тр", "проезд", "пр-д", "прзд", "площадь", "пл",
        "набережная", "наб", "бульвар", "бульв", "б-р", "бул", "микрорайон",
        "мкр", "м-н", "район", "р-н", "квартал", "кв-л",
        "корпус", "корп", "дом", "д", "строение", "стр", "подъезд",
        "этаж", "литер", "владение", "вл", "территория", "тер",
        "вокзал", "автовокзал", "аэропорт", "станция", "платформа",
        "молл", "mall", "трц", "тц", "аллея", "линия", "тупик", "спуск",
        "въезд", "проулок"
    )
    /**
     * Group 1 is a street with its house number. It is either a street-type word followed by a
     * name, or a digit-free name followed by a street-type word, then a comma, an optional "д."
     * and digits up to the next comma. For "Москва, ул. Ленина, д. 5, кв 3" group 1 is "ул.
     * Ленина, д. 5". "Москва" cannot start a match because a comma, not a type word, follows it.
     */
    private val streetPattern = Regex(
        "(?i)(?:^|[\\s,])(" +
            "(?:(?:ул\\.?|улица|улиц\\.?|у\\.?|пр\\.?|просп\\.?|пр-т\\.?|проспект|пер\\.?|перул\\.?|п-к|переулок|шоссе|ш\\.?|трасса|тр\\.?|проезд|пр-д\\.?|прзд\\.?|площадь|пл\\.?|набережная|наб\\.?|бульвар|бул\\.?|б-р\\.?|бульв\\.?|микрорайон|мкр\\.?|м-н\\.?)\\s+[^,]+" +
            "|" +
            "[^,\\d]+?\\s+(?:ул\\.?|улица|улиц\\.?|пр\\.?|проспект|просп\\.?|пр-т\\.?|пер\\.?|переулок|перул\\.?|шоссе|ш\\.?|трасса|тр\\.?|проезд|пр-д\\.?|прзд\\.?|площадь|пл\\.?|набережная|наб\\.?|бульвар|бул\\.?|бульв\\.?|микрорайон|мкр\\.?)" +
            ")" +
            ",\\s*(?:д\\.?\\s*)?\\d+[^,]*)"
    )
    // Matches building designations such as "к2", "к3A", "к1/1", "с2",
    // "корп 1", "корпус 3", "строение 2", "лит А".
    private val buildingPattern = Regex(
        "(?i)^(?:(?:корпус|корп\\.?|к\\.?|строение|стр\\.?|с\\.?)\\s*\\d[\\p{L}\\d/\\-]*|(?:литера|литер|лит\\.?)\\s*\\p{L})$"
    )
    /**
     * Cuts everything from a whitespace-preceded entrance, floor or flat word to the end, so the
     * group-1 text "ул. Ленина, д. 5 подъезд 2" becomes "ул. Ленина, д. 5".
     */
    private val entrancePattern = Regex("(?i)\\s+(?:подъезд|вход|этаж|квартира)(?=\\s|\\d|$).*$")
    /**
     * This is applied to normalizeText output, where punctuation is already a space, so the prefix
     * must end in a space: "г. Казань" becomes "г казань" and loses "г ". The optional "городской
     * " or "рабочий " lets a two-word prefix such as "рабочий поселок " be stripped in one step.
     */
    private val cityPattern = Regex(
        "^(?:(?:городской|рабочий) )?" +
            "(?:город|г|поселок|пос|пгт|деревня|д|село|с|хутор|станица|аул) "
    )

    /**
     * Keys are looked up with normalizeName output; resolveAlias normalizes the stored value
     * again, while detectSettlement returns it as stored.
     */
    private val aliasMap: Map<String, String> get() = CityResolver.nameIndex

    /**
     * Gives a comparison key: the normalized alias target when the index knows the name, otherwise
     * the normalized name itself. Two spellings count as one place when their keys are equal; with
     * no alias entry, "г. Казань" and "Казань" both yield "казань".
     */
    private fun resolveAlias(text: String): String {
        val key = normalizeName(text)
        return aliasMap[key]?.let { normalizeName(it) } ?: key
    }

    /**
     * Tries five rules in order and returns the first hit. They are: a garden-community segment
     * containing a space; a segment that begins with a locality prefix followed by a name; the
     * last segment known to the alias index, whose stored value is returned instead of the
     * segment; extractCity on the whole address when it has three or more segments; and finally
     * the first segment itself. An address with no segments gives null.
     */
    fun detectSettlement(address: String): String? {
        val parts = normalizeSeparators(address)
            .split(',')
            .map(String::trim)
            .filter { it.isNotBlank() }
        return parts.firstOrNull { part ->
            isGardenSettlement(part) && part.any(Char::isWhitespace)
        } ?: parts.firstOrNull { part ->
            val normalized = normalizeText(part)
            // range.last is the index of the prefix's trailing space, so the next character starts
            // the name. Requiring a letter there rejects "д. 5" (normalized "д 5") and accepts "д.
            // Ивановка", which is returned in its original spelling.
            cityPattern.find(normalized)?.range?.last?.let { end ->
                val next = normalized.getOrNull(end + 1)
                next != null && next.isLetter()
            } == true
        } ?: parts.asReversed().firstNotNullOfOrNull { part ->
            aliasMap[normalizeName(part)]
        } ?: run {
            // This return leaves detectSettlement itself, not just the run block, so addresses
            // with fewer than three segments never reach the last rule.
            if (parts.size < 3) return null
            extractCity(address)
                ?.takeUnless(::isRegion)
        } ?: run {
            val singleToken = parts.firstOrNull()
                ?: return null
            // The first segment is returned only if all of these hold: the address has at least
            // three segments, and the segment is no region, has no digits and is no airport, mall
            // or station. A street must also be found that does not begin with it. For "Ромашкино,
            // Лесная ул, 5" the street is "Лесная ул, 5", so "Ромашкино" is returned when no
            // earlier rule matched.
            if (
                parts.size >= 3 &&
                !isRegion(singleToken)
            ) {
                if (singleToken.any(Char::isDigit)) return null
                if (classifyPlace(singleToken) == PlaceType.NONE) {
                    val street = extractStreetAddress(address)
                    if (
                        street != null &&
                        !street.startsWith(singleToken)
                    ) {
                        return singleToken
                    }
                }
            }
            null
        }
    }

    /**
     * Returns the candidate in its original form, not the normalized text. "Село Ивановка"
     * matches, while a bare "село" does not, because the type word must be followed by a space.
     */
    fun findSettlement(candidates: List<String>): String? = candidates.firstOrNull { candidate ->
        val normalized = candidate.lowercase(Locale.ROOT).replace('ё', 'е').trim()
        settlementTypes.any { type ->
            normalized.startsWith("$type ")
        }
    }

    /**
     * Any one of four signals is enough, checked in order with short-circuiting: a candidate known
     * to CityResolver.byName; a city from CityResolver.resolveCityName for the whole text, called
     * with 0.0, 0.0 and an empty string; a settlement-type candidate; or a city segment from
     * extractCity.
     */
    fun hasLocality(
        address: String,
        candidates: List<String>,
    ): Boolean =
        candidates.any { CityResolver.byName(it) != null } ||
            CityResolver.resolveCityName(address, 0.0, 0.0, "") != null ||
            findSettlement(candidates) != null ||
            extractCity(address) != null

    /**
     * Matches when the cleaned text equals a garden type or starts with one plus a space, so "СНТ
     * «Ромашка»" becomes "снт ромашка" and matches.
     */
    fun isGardenSettlement(value: String): Boolean {
        val text = value.lowercase()
            .replace('ё', 'е')
            .replace(Regex("[^а-яa-z0-9]+"), " ")
            .trim()
        return gardenTypes.any {
                text == it || text.startsWith("$it ")
            }
    }

    /**
     * Uses the same cleaning as isGardenSettlement with the settlementTypes list. "посёлок
     * Ромашка" matches, but "пос. Ромашка" does not, because only full words are listed.
     */
    fun isSettlement(value: String): Boolean {
        val text = value.lowercase()
            .replace('ё', 'е')
            .replace(Regex("[^а-яa-z0-9]+"), " ")
            .trim()
        return settlementTypes.any {
                text == it || text.startsWith("$it ")
            }
    }

    /**
     * The result is the house designation, not the street name. It keeps the text after the first
     * comma of the extracted street, drops a leading "дом" or "д.", shortens корпус to к and
     * строение to с, and removes литер words and all spaces, commas and dots. "ул. Ленина, д. 5,
     * корпус 2" yields "5к2".
     */
    fun extractStreetName(address: String): String? {
        val normalized = normalizeSeparators(address)
        val street =
            extractStreetAddress(normalized)
                ?: return null
        // In each replacement the longer alternatives come first, so "корпус" and "литера" are
        // replaced whole instead of leaving a tail such as "ус" or "а".
        val cleaned =
            street
                .substringAfter(',')
                .lowercase(Locale.ROOT)
                .replace(Regex("^\\s*(?:дом\\s+|д\\.\\s*)"), "")
                .replace(Regex("корпус|корп\\.?"), "к")
                .replace(Regex("строение|стр\\.?"), "с")
                .replace(Regex("литера|литер|лит\\.?"), "")
                .replace(Regex("[\\s,.]+"), "")
        // Only results that start with a digit pass, such as "5", "5к2", "12/1" or "7-а"; anything
        // else gives null.
        return cleaned.takeIf { Regex("\\d[\\p{L}\\d/-]*").matches(it) }
    }

    /**
     * "Московская обл" and "Ханты-Мансийский АО" count as regions, and a blank value does not. All
     * tests are suffix tests except "республика", which also counts as a prefix.
     */
    fun isRegion(value: String): Boolean {
        val normalized =
            value.lowercase(Locale.ROOT)
                .replace('ё', 'е')
                .trim()
        if (normalized.isBlank()) return false
        return normalized.endsWith("область") ||
            normalized.endsWith("обл") ||
            normalized.endsWith("край") ||
            normalized.endsWith("республика") ||
            normalized.startsWith("республика") ||
            normalized.endsWith("округ") ||
            normalized.endsWith(" ао")
    }

    fun isRailwayStation(address: String): Boolean =
        classifyPlace(address) == PlaceType.RAILWAY_STATION

    /**
     * "Ул. Ленина" becomes "ленина" and "г. Казань" becomes "казань". normalizeText removes the
     * street word before the locality prefix is stripped here.
     */
    fun normalizeName(value: String): String {
        val text = normalizeText(value)
        return text.replace(cityPattern, "")
    }

    /**
     * Collapses whitespace, writes each comma as ", ", merges a doubled comma and trims spaces and
     * commas at both ends: " Казань ,, ул Ленина , 5 " becomes "Казань, ул Ленина, 5".
     */
    private fun normalizeSeparators(address: String): String = address
        .replace(Regex("\\s+"), " ")
        .replace(Regex("\\s*,\\s*"), ", ")
        .replace(Regex(",\\s*,"), ",")
        .trim(' ', ',')

    /**
     * Punctuation and symbols become single spaces, so "Ул. Ленина, 5" becomes "ул ленина 5" and
     * then "ленина 5". At most one leading street word is removed.
     */
    private fun normalizeText(value: String): String {
        val base =
            value.lowercase(Locale.ROOT)
                .replace('ё', 'е')
                .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
                .trim()
                .replace(Regex("\\s+"), " ")
        for (prefix in listOf("ул ", "улица ")) {
            if (base.startsWith(prefix)) {
                return base.substring(prefix.length).trim()
            }
        }
        return base
    }

    /**
     * Branch order decides overlaps: airport words win over mall words, and both win over station
     * words, so "ТЦ у вокзала" is a mall. "вокзал" is matched as a substring, so "автовокзал" is a
     * station too. "станция" must stand alone between spaces, commas or the ends of the text.
     */
    fun classifyPlace(value: String): PlaceType {
        val lower = value.lowercase(Locale.ROOT).replace('ё', 'е')
        return when {
            lower.contains("аэропорт") ||
                lower.contains("airport") ||
                lower.contains("терминал") ->
                PlaceType.AIRPORT
            lower.contains("молл") ||
                lower.contains("mall") ||
                lower.contains("трц") ||
                lower.contains("тц ") ||
                lower.contains("тц,") ||
                lower.contains("апорт") ||
                lower.contains("mega") ->
                PlaceType.MALL
            lower.contains("железнодорожный вокзал") ||
                lower.contains("железнодорожная станция") ||
                lower.contains("ж/д вокзал") ||
                lower.contains("ж/д станция") ||
                lower.contains("жд вокзал") ||
                lower.contains("жд станция") ||
                lower.contains("ж д вокзал") ||
                lower.contains("ж д станция") ||
                lower.contains("вокзал") ||
                Regex("(^|[\\s,])станция([\\s,]|\$)").containsMatchIn(lower) ->
                PlaceType.RAILWAY_STATION
            else -> PlaceType.NONE
        }
    }

    /**
     * Builds address variants for airports and malls, most specific first.
     */
    fun buildVariants(
        address: String,
        settlement: String?,
        additionalCity: String,
        additionalRegion: String,
        placeType: PlaceType,
    ): List<String> {
        // Stations and plain addresses get nothing here; resolveAddresses builds the station label
        // itself.
        if (
            placeType == PlaceType.RAILWAY_STATION ||
            placeType == PlaceType.NONE
        ) {
            return emptyList()
        }

        // The city is the given settlement whenever it is non-null. Otherwise it is the first
        // non-blank, non-region value of additionalCity and additionalRegion, then whichever of
        // them is non-blank. If none is available the result is empty.
        val city =
            settlement
                ?: distinctCandidates(
                    additionalCity,
                    additionalRegion,
                ).firstOrNull()
                ?: additionalCity
                    .ifBlank { additionalRegion }
                    .takeIf(String::isNotBlank)
                ?: return emptyList()

        // A region is never used as a prefix. With settlement null, additionalCity "Московская
        // обл" and a blank additionalRegion, the fallback picks the region and this check returns
        // an empty list.
        if (isRegion(city)) return emptyList()

        val pieces = address.split(",").map(String::trim).filter(String::isNotEmpty)
        // Drops a segment that, after normalizeText, equals the segment kept just before it, so
        // "Казань, казань, аэропорт" becomes "Казань, аэропорт". Repeats that are not adjacent
        // stay.
        val sameLocality = pieces.fold(mutableListOf<String>()) { acc, piece ->
            val lastNormalized = acc.lastOrNull()?.let(::normalizeText)
            val pieceNormalized = normalizeText(piece)
            if (lastNormalized != pieceNormalized) {
                acc += piece
            }
            acc
        }
        var actualLocalityString =
            sameLocality.joinToString(", ").takeIf { it.isNotBlank() } ?: address
        // The insertion order of this linked set is the output order. First come PlaceStore hits,
        // then an explicit airport or mall label, then the city with the whole address, and, for
        // airports, the city with terminal and entrance segments removed.
        val found = linkedSetOf<String>()

        val text = normalizeText(address)
        val shortCity = normalizeText(city)

        // A store place counts when it is enabled, named, in the same city after normalizeText,
        // and its normalized name occurs in the normalized address. Each hit becomes "city, place
        // name", kept once per name ignoring case.
        PlaceStore.get().places
            .asSequence()
            .filter { it.enabled }
            .filter { it.name.isNotBlank() }
            .filter { normalizeText(it.city) == shortCity }
            .filter { text.contains(normalizeText(it.name)) }
            .map { "$city, ${it.name}" }
            .distinctBy { it.lowercase() }
            .toList()
            .forEach { found += it }

        val lower =
            address.lowercase(Locale.ROOT)
                .replace('ё', 'е')
        // The capture needs at least three letters, hyphens or spaces, so it stops at a comma or
        // digit. For "аэропорт казань, терминал 1" the capture is "казань" and the label
        // "Международный аэропорт Казань". A capture that runs into "терминал" because no comma
        // separates them is discarded.
        val explicitPlaceLabel: String? =
            when (placeType) {
                PlaceType.AIRPORT -> {
                    val airportName =
                        Regex(
                            "(?:международный\\s+)?аэропорт\\s+([а-яa-z\\- ]{3,})",
                            RegexOption.IGNORE_CASE,
                        )
                            .find(lower)
                            ?.groupValues
                            ?.getOrNull(1)
                            ?.trim(' ', ',')
                            ?.takeIf {
                                it.isNotBlank() &&
                                    !it.contains("терминал")
                            }
                            ?.let { "Международный аэропорт " + capitalizeWords(it) }
                            ?: Regex("аэропорт\\s+([а-яa-z\\- ]{3,})", RegexOption.IGNORE_CASE)
                                .find(lower)
                                ?.groupValues
                                ?.getOrNull(1)
                                ?.trim(' ', ',')
                                ?.takeIf {
                                    it.isNotBlank() &&
                                        !it.contains("терминал")
                                }
                                ?.let { "аэропорт " + capitalizeWords(it) }
                    airportName
                }
                // Only the two recognized names get a fixed mall label; other malls rely on store
                // hits and the address itself.
                PlaceType.MALL -> {
                    when {
                        lower.contains("апорт") -> "Молл Апорт"
                        lower.contains("mega") -> "MEGA"
                        else -> null
                    }
                }
                else -> null
            }

        explicitPlaceLabel?.let { label -> found += "$city, $label" }
        found += "$city, $actualLocalityString"

        // For "аэропорт, терминал 1" with city "Казань", the label regex finds no name because a
        // comma follows "аэропорт". The result is "Казань, аэропорт, терминал 1" followed by
        // "Казань, аэропорт". If every segment is a terminal or entrance, the joined text is blank
        // and the full address is kept.
        if (placeType == PlaceType.AIRPORT) {
            actualLocalityString
                .split(",")
                .map(String::trim)
                .filterNot {
                    val lc =
                        it.lowercase(Locale.ROOT)
                            .replace('ё', 'е')
                    "терминал" in lc || "вход" in lc
                }
                .joinToString(", ")
                .takeIf {
                    it.isNotBlank()
                }
                ?.let {
                    actualLocalityString = it
                }
        }

        found += "$city, $actualLocalityString"

        // The linked set has already removed exact repeats; this step also merges entries that
        // differ only in case or ё versus е, keeping the earlier one.
        return found.filterNot(String::isBlank)
            .distinctBy { it.lowercase(Locale.ROOT).replace('ё', 'е') }
    }

    /**
     * Keeps input order, so the first argument wins when both survive; blank and region values are
     * dropped.
     */
    private fun distinctCandidates(
        first: String,
        second: String,
    ): List<String> =
        listOf(first, second)
            .map(String::trim)
            .filter(String::isNotBlank)
            .filterNot(::isRegion)
            .distinctBy { it.lowercase(Locale.ROOT).replace('ё', 'е') }

    /**
     * Prefixes the city only when nothing already names a locality. The address is returned
     * unchanged if the city is blank or already in the text, if detectSettlement finds a
     * settlement, if CityResolver.resolveCity gives a different city, if the text starts with a
     * settlement type, or if extractCity finds another locality. "ул. Ленина, 5" with "Казань" and
     * no resolver or alias hit becomes "Казань, ул. Ленина, 5", because the segment "5" is too
     * short for extractCity.
     */
    private fun qualifyWithCity(
        address: String,
        city: String,
    ): String {
        if (
            city.isBlank() ||
                address.contains(
                    city,
                    ignoreCase = true,
                ) ||
                detectSettlement(address) != null
        ) {
            return address
        }
        val resolved = CityResolver.resolveCity(address)
        if (
            (
                resolved != null &&
                    !resolved.equals(city, ignoreCase = true)
                ) ||
               isSettlement(address)
        ) {
            return address
        }
        val locality = extractCity(address)
        if (
            locality != null &&
                !city.equals(locality, ignoreCase = true)
        ) {
            return address
        }
        return "$city, $address"
    }

    /**
     * Returns null when the city is blank or already appears in the address, so callers add
     * nothing in that case.
     */
    private fun prefixCityIfMissing(
        address: String,
        city: String,
    ): String? =
        city.takeIf { it.isNotBlank() }
            ?.takeIf { !address.contains(it, ignoreCase = true) }
            ?.let {
                val result = StringBuilder()
                result.append(it)
                result.append(", ")
                result.append(address)
                result.toString()
            }

    /**
     * Each address gets its own ordered variant list. The result lists routes, each with one
     * string per address that produced variants, and fewer than two such addresses give an empty
     * result.
     */
    fun resolveAddresses(
        addresses: List<String>,
        detectedSettlement: String,
        detectedCity: String,
        settlementHint: String,
        useBookingFrom: Boolean,
    ): List<List<String>> {
        val variantsList =
            addresses.mapIndexed { pointIndex, address ->
                val currentPointRole =
                    when {
                        // The first address is the origin even when it is also the last.
                        // useBookingFrom makes every point a destination, which also disables the
                        // origin-only fallback further down.
                        pointIndex == 0 -> RoutePointRole.ORIGIN
                        pointIndex == addresses.lastIndex -> {
                            RoutePointRole.DESTINATION
                        }

                        else -> RoutePointRole.WAYPOINT
                    }
                val role =
                    if (useBookingFrom) {
                        RoutePointRole.DESTINATION
                    } else {
                        currentPointRole
                    }
                val raw = normalizeSeparators(address)
                // A blank address gets an empty list here and is dropped before combining, so it
                // has no place in the returned routes.
                if (raw.isBlank()) return@mapIndexed emptyList<String>()
                // candidates is a linked set: the first insertion of a string fixes its position,
                // and later identical additions change nothing.
                val candidates = linkedSetOf<String>()
                val localityCandidates =
                    raw
                        .split(",")
                        .map(String::trim)
                        .filter(String::isNotEmpty)
                val streetAddr = extractStreetAddress(raw)
                var settlement = detectSettlement(raw)
                // The extra score for the settlement hint is only applied to the origin.
                val allowHintSignal =
                    role ==
                        RoutePointRole.ORIGIN

                // Street or POI match from the offline address catalog.
                val offlineMatch: Match? =
                    run offline@{
                        // A missing database, an empty key set, a failed query or an empty result
                        // makes the match null instead of an error; a thrown exception is only
                        // logged.
                        val database = AddressCatalog.database ?: return@offline null
                        val keys = AddressNormalizer.extractVariants(raw)
                        if (keys.isEmpty()) return@offline null
                        // Rows are keyed by settlement id, so when several aliases reach one
                        // settlement only the last row read survives, and each settlement is
                        // ranked once.
                        val rows = LinkedHashMap<Long, CatalogRow>()
                        try {
                            for (key in keys) {
                                database.rawQuery(
                                    "SELECT s.id AS settlement_id, s.canonical_name AS settlement, s.tariff_city,\n       st.canonical_name AS canonical_name\nFROM street_aliases a\nJOIN streets st ON st.id = a.street_id\nJOIN settlements s ON s.id = st.settlement_id\nWHERE a.normalized_alias = ?\nUNION ALL\nSELECT s.id AS settlement_id, s.canonical_name AS settlement, s.tariff_city,\n       p.canonical_name AS canonical_name\nFROM poi_aliases a\nJOIN pois p ON p.id = a.poi_id\nJOIN settlements s ON s.id = p.settlement_id\nWHERE a.normalized_alias = ?",
                                    arrayOf(key, key),
                                ).use { cursor ->
                                    while (cursor.moveToNext()) {
                                        val row =
                                            CatalogRow(
                                                cursor.getLong(0),
                                                cursor.getString(1),
                                                cursor.getString(2),
                                                cursor.getString(3),
                                            )
                                        rows[row.settlementId] = row
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Log.w("AddressCatalog", "address_catalog_query_failed", e)
                            return@offline null
                        }
                        if (rows.isEmpty()) return@offline null

                        // The first comma segment with at least two characters and a letter is
                        // treated as the expected settlement, and every row whose normalized
                        // settlement differs from it is removed. An address that starts with a
                        // street loses all rows here unless that street text equals a settlement
                        // name.
                        val firstNamed =
                            raw.split(',')
                                .asSequence()
                                .map(AddressNormalizer::normalize)
                                .filter { it.isNotBlank() }
                                .firstOrNull { part -> part.length >= 2 && part.any { it.isLetter() } }
                        if (firstNamed != null) {
                            rows.entries.removeAll { (_, row) ->
                                AddressNormalizer.normalize(row.settlement) !=
                                    AddressNormalizer.normalize(firstNamed).takeIf { it.isNotBlank() }
                            }
                            if (rows.isEmpty()) return@offline null
                        }

                        val normalizedAddress = AddressNormalizer.normalize(raw)
                        // Scoring: 15 when only one row is left, +120 when the settlement name
                        // occurs in the address, +90 when it matches detectedSettlement, +55 when
                        // its tariff city matches detectedCity, and +20 for the hint. One row
                        // named in the address and equal to detectedSettlement scores 15 + 120 +
                        // 90 = 225.
                        val ranked =
                            rows.values.map { row ->
                                val rowSettlement = AddressNormalizer.normalize(row.settlement)
                                var score = if (rows.size == 1) 15 else 0
                                if (AddressCatalog.containsName(normalizedAddress, rowSettlement)) score += 120
                                if (AddressCatalog.sameName(row.settlement, detectedSettlement)) score += 90
                                if (AddressCatalog.sameName(row.tariffCity, detectedCity)) score += 55
                                if (allowHintSignal && AddressCatalog.sameName(row.settlement, settlementHint)) {
                                    score += 20
                                }
                                row to score
                            }.sortedWith(ScoreComparator())
                        // The row ScoreComparator places first is taken. It is rejected when its
                        // score is under 15 or equal to the next row's, so two rows with no signal
                        // (both 0), or with the same signals, give no match.
                        val best = ranked.first()
                        val runnerUp = ranked.getOrNull(1)
                        if (best.second < 15 || (runnerUp != null && best.second == runnerUp.second)) {
                            return@offline null
                        }
                        val row = best.first
                        // Without a lettered segment, the lone-row bonus alone is not enough; at
                        // least one name signal must point at the row's settlement.
                        if (
                            firstNamed == null &&
                            !AddressCatalog.containsName(
                                normalizedAddress,
                                AddressNormalizer.normalize(row.settlement),
                            ) &&
                            !AddressCatalog.sameName(row.settlement, detectedSettlement) &&
                            !AddressCatalog.sameName(row.tariffCity, detectedCity)
                        ) {
                            return@offline null
                        }

                        // The output starts with the catalog settlement. The first segment that
                        // looks like a street is replaced by the catalog's canonical street or POI
                        // name, and segments equal to the settlement are dropped so it does not
                        // repeat after the prefix.
                        var formatted = row.settlement
                        val parts =
                            raw.split(',')
                                .map(String::trim)
                                .filter { it.isNotBlank() }
                                .toMutableList()
                        val streetIndex =
                            parts.indexOfFirst { value ->
                                val normalized = AddressNormalizer.normalize(value)
                                Regex("^(улица|ул|проспект|просп|пр т|переулок|пер|шоссе|набережная|бульвар)\\s+")
                                    .containsMatchIn(normalized) ||
                                    Regex("\\s+(улица|ул|проспект|просп|шоссе|бульвар)$")
                                        .containsMatchIn(normalized)
                            }
                        if (streetIndex >= 0) {
                            parts[streetIndex] = row.canonicalName
                        }
                        parts.removeAll {
                            AddressNormalizer.normalize(it) ==
                                AddressNormalizer.normalize(formatted).takeIf { name -> name.isNotBlank() }
                        }
                        val rest = parts.joinToString(", ")
                        if (rest.isNotBlank()) {
                            formatted = "$formatted, $rest"
                        }
                        Match(
                            row.settlement,
                            row.tariffCity,
                            row.canonicalName,
                            formatted,
                            best.second,
                            "offline_catalog",
                        )
                    }
                // The catalog match is kept only when no settlement was read from the text, or
                // when both resolve to the same alias key; a match in another town is discarded.
                val offline =
                    if (
                        offlineMatch == null ||
                        settlement != null && resolveAlias(settlement) != resolveAlias(offlineMatch.settlement)
                    ) {
                        null
                    } else {
                        offlineMatch
                    }

                // Settlement match from the offline address catalog.
                val settlementLookup: SettlementMatch? =
                    run settlementQuery@{
                        // Every comma segment with at least one non-digit character becomes a
                        // lookup key, plus its region-stripped form when
                        // AddressNormalizer.stripRegionWord gives one. The linked set removes
                        // repeated keys and keeps their order.
                        val database = AddressCatalog.database ?: return@settlementQuery null
                        val keys = linkedSetOf<String>()
                        raw.split(',')
                            .map(String::trim)
                            .filter { it.isNotBlank() }
                            .forEach { part ->
                                val normalized = AddressNormalizer.normalize(part)
                                if (normalized.isNotBlank() && normalized.any { !it.isDigit() }) {
                                    keys += normalized
                                    AddressNormalizer.stripRegionWord(normalized)?.let { keys += it }
                                }
                            }
                        val keyList = keys.toList()
                        if (keyList.isEmpty()) return@settlementQuery null
                        val found = ArrayList<Candidate>()
                        try {
                            for (key in keyList) {
                                database.rawQuery(
                                    "SELECT s.id, s.canonical_name, s.tariff_city, a.normalized_alias\nFROM settlement_aliases a\nJOIN settlements s ON s.id = a.settlement_id\nWHERE a.normalized_alias = ?",
                                    arrayOf(key),
                                ).use { cursor ->
                                    while (cursor.moveToNext()) {
                                        val name = cursor.getString(1)
                                        val tariffCity = cursor.getString(2)
                                        // Longer keys score higher, capped at 40. Add 45 when the
                                        // name equals detectedSettlement, 25 when the tariff city
                                        // equals detectedCity, and 15 when the key still holds a
                                        // region word. Blank detected values never match, because
                                        // takeIf turns them into null. A 12-character key naming
                                        // the detected settlement scores 12 + 45 = 57.
                                        var score = key.length.coerceAtMost(40)
                                        // A null name or tariff city throws here and ends the
                                        // whole lookup through the catch below.
                                        if (
                                            AddressNormalizer.normalize(name!!) ==
                                            AddressNormalizer.normalize(detectedSettlement).takeIf { it.isNotBlank() }
                                        ) {
                                            score += 45
                                        }
                                        if (
                                            AddressNormalizer.normalize(tariffCity!!) ==
                                            AddressNormalizer.normalize(detectedCity).takeIf { it.isNotBlank() }
                                        ) {
                                            score += 25
                                        }
                                        if (AddressNormalizer.stripRegionWord(key) != null) {
                                            score += 15
                                        }
                                        found +=
                                            Candidate(
                                                cursor.getLong(0),
                                                name,
                                                tariffCity,
                                                cursor.getString(3),
                                                score,
                                            )
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Log.w("AddressCatalog", "address_catalog_settlement_query_failed", e)
                            return@settlementQuery null
                        }

                        // Rows are deduplicated per settlement and alias before ranking. The rival
                        // must be a different settlement, so two aliases of one place never tie,
                        // while an equal score from another settlement gives null.
                        val ranked =
                            found
                                .distinctBy { it.settlementId to it.alias }
                                .sortedWith(RowComparator())
                        val best = ranked.firstOrNull() ?: return@settlementQuery null
                        val rival = ranked.firstOrNull { it.settlementId != best.settlementId }
                        if (rival != null && rival.score == best.score) return@settlementQuery null

                        val parts =
                            raw.split(',')
                                .map(String::trim)
                                .filter { it.isNotBlank() }
                                .toMutableList()
                        // The segment that produced the winning alias, directly or after region
                        // stripping, is replaced by the canonical settlement name; the other
                        // segments keep their original text.
                        val aliasIndex =
                            parts.indexOfFirst { value ->
                                val normalized = AddressNormalizer.normalize(value)
                                normalized == best.alias ||
                                    AddressNormalizer.stripRegionWord(normalized) == best.alias
                            }
                        if (aliasIndex >= 0) {
                            parts[aliasIndex] = best.settlement
                        }
                        val joined = parts.joinToString(", ")
                        val formatted = if (joined.isBlank()) best.settlement else joined
                        SettlementMatch(
                            best.settlement,
                            best.tariffCity,
                            best.alias,
                            formatted,
                            best.score,
                            "offline_catalog_settlement",
                        )
                    }
                // The same agreement rule as for the street match applies: a catalog settlement
                // that disagrees with the settlement read from the text is dropped.
                val settlementCanonical =
                    if (
                        settlementLookup == null ||
                        settlement != null && resolveAlias(settlement) != resolveAlias(settlementLookup.settlement)
                    ) {
                        null
                    } else {
                        settlementLookup
                    }

                val placeTypeResolved = classifyPlace(raw)
                val isExplicitGarden = isGardenSettlement(raw)
                val isExplicitSettlement = isSettlement(raw)

                // A garden community returns at once with the raw text, plus copies prefixed by
                // the detected settlement and city when they are not already in it. None of the
                // later variants or the station label apply.
                if (isExplicitGarden) {
                    candidates += raw
                    prefixCityIfMissing(
                        raw,
                        detectedSettlement,
                    )?.let(candidates::add)
                    prefixCityIfMissing(
                        raw,
                        detectedCity,
                    )?.let(candidates::add)
                    return@mapIndexed candidates.toList()
                }

                // An explicit settlement word or a catalog settlement puts the catalog's formatted
                // text, then the raw text, at the head of the list.
                if (isExplicitSettlement || settlementCanonical != null) {
                    settlementCanonical?.let { candidates += it.formatted }
                    candidates += raw
                }
                // An origin with no place type, no settlement from any source and no locality
                // signal is placed in the detected settlement or city. "ул Ленина, 5" with
                // detectedSettlement "Казань" adds "Казань, ул Ленина, 5", after the street
                // catalog's formatted text if there is one.
                if (
                    role == RoutePointRole.ORIGIN &&
                        placeTypeResolved == PlaceType.NONE &&
                            settlementCanonical == null &&
                            settlement == null &&
                            !isExplicitGarden &&
                            !hasLocality(
                                raw,
                                localityCandidates,
                            )
                ) {
                    offline?.let { candidates += it.formatted }
                    distinctCandidates(detectedSettlement, detectedCity).map { city ->
                        if (city.isBlank()) {
                            null
                        } else {
                            val street = streetAddr ?: raw
                            when {
                                street.isBlank() -> null
                                street.startsWith("$city,", ignoreCase = true) -> street
                                else -> "$city, $street"
                            }
                        }
                    }.forEach { if (it != null) candidates += it }
                }

                // A detected settlement is replaced by the caller's detectedSettlement or
                // detectedCity spelling when both resolve to the same alias key, so later variants
                // use the caller's form.
                settlement =
                    settlement?.let { detected ->
                        distinctCandidates(detectedSettlement, detectedCity)
                            .firstOrNull { resolveAlias(it) == resolveAlias(detected) }
                            ?: detected
                    }
                // With no settlement in the text, sources are tried in order: street catalog,
                // settlement catalog, CityResolver.byName on segments from the last,
                // CityResolver.resolveCityName on the whole text, a settlement-type segment, a
                // non-region extractCity result, then the fallback below.
                if (settlement == null) {
                    settlement =
                        offline?.settlement
                            ?: settlementCanonical?.settlement
                            ?: localityCandidates.asReversed().firstNotNullOfOrNull { CityResolver.byName(it) }
                            ?: CityResolver.resolveCityName(raw, 0.0, 0.0, "")
                            ?: findSettlement(localityCandidates)
                            ?: extractCity(raw)?.takeUnless(::isRegion)
                            ?: run fallback@{
                                // settlementHint is returned as the settlement only when the street
                                // text has a street marker and a word with a -ский/-цкий style
                                // ending, and settlementHint is not a region.
                                if (settlementHint.isNotBlank()) {
                                    // For "ул. Зеленодольская, 5", the marker "ул." and the word
                                    // "зеленодольская" ending in "ская" let a non-region
                                    // settlementHint win over the detected values.
                                    val lower =
                                        (streetAddr ?: raw).lowercase(Locale.ROOT)
                                            .replace('ё', 'е')
                                    val hasStreetMarker =
                                        listOf(
                                            "улица", "ул.", "проспект", "просп.", "пр-т",
                                            "переулок", "пер.", "перул.", "шоссе", "проезд",
                                            "пр-д", "трасса", "бульвар", "бул.", "набережная", "наб.",
                                        ).any { lower.contains(it) }
                                    if (hasStreetMarker) {
                                        val adjectiveEndings =
                                            listOf(
                                                "ский", "ская", "ское", "ские", "ского", "скому", "ским", "ском",
                                                "цкий", "цкая", "цкое", "цкие", "цкого", "цкому", "цким", "цком",
                                            )
                                        val hasAdjective =
                                            Regex("[^а-яё]+").split(lower).any { word ->
                                                adjectiveEndings.any { word.endsWith(it) }
                                            }
                                        if (hasAdjective && !isRegion(settlementHint)) {
                                            return@fallback settlementHint
                                        }
                                    }
                                }
                                when {
                                    // Without the hint, a non-region detectedSettlement comes
                                    // first, then a non-region detectedCity, and only then
                                    // whichever is non-blank, even if it is a region.
                                    detectedSettlement.isNotBlank() && !isRegion(detectedSettlement) -> detectedSettlement
                                    detectedCity.isNotBlank() && !isRegion(detectedCity) -> detectedCity
                                    else -> detectedSettlement.ifBlank { detectedCity }.takeIf { it.isNotBlank() }
                                }
                            }
                }

                val currentSettlement = settlement
                // Store places are matched only when both a settlement and a street are known. A
                // place counts when it is enabled, has an address, lies in that settlement by
                // normalizeText, and its name occurs in the street text ignoring case. Its stored
                // address is used, not the typed one.
                val storeVariants =
                    if (
                        currentSettlement != null &&
                        currentSettlement.isNotBlank() &&
                        streetAddr != null &&
                        streetAddr.isNotBlank()
                    ) {
                        val street = normalizeSeparators(streetAddr)
                        val normalizedSettlement = normalizeText(currentSettlement)
                        PlaceStore.get().places
                            .asSequence()
                            .filter { it.enabled }
                            .filter { it.address.isNotBlank() }
                            .filter { normalizeText(it.city) == normalizedSettlement }
                            .flatMap { place ->
                                if (street.contains(place.name, ignoreCase = true)) {
                                    listOf("$currentSettlement, ${place.address}")
                                } else {
                                    emptyList()
                                }
                            }
                            .toList()
                            .distinctBy { it.lowercase(Locale.ROOT) }
                    } else {
                        emptyList()
                    }
                storeVariants.forEach { c -> candidates += c }

                // Adds airport and mall variants; for other place types buildVariants adds
                // nothing.
                candidates +=
                    buildVariants(
                        raw,
                        currentSettlement,
                        detectedSettlement,
                        detectedCity,
                        placeTypeResolved,
                    )

                // This is skipped for text that starts with a settlement type word; otherwise it
                // gives forms such as "Казань, ул Ленина, 5".
                if (
                    !isExplicitGarden &&
                        !isExplicitSettlement &&
                        currentSettlement != null &&
                        currentSettlement.isNotBlank() &&
                        streetAddr != null &&
                        streetAddr.isNotBlank()
                ) {
                    candidates += "$currentSettlement, $streetAddr"
                }

                // These may have been added earlier. Re-adding keeps their earlier position in the
                // linked set and only appends them when they are new.
                offline?.let { candidates += it.formatted }
                settlementCanonical?.let { candidates += it.formatted }

                // For a station, a missing settlement falls back to the detected settlement or
                // city, giving a label such as "станция Казань" that is later moved to the front
                // of this point's list.
                val stationLabel =
                    if (isRailwayStation(raw)) {
                        if (settlement == null) {
                            settlement = detectedSettlement.ifBlank { detectedCity }
                        }
                        settlement?.takeIf { it.isNotBlank() }?.let { "станция $it" }
                    } else {
                        null
                    }

                // A trailing city that differs, ignoring case, from both detected names marks the
                // address as lying elsewhere, and then no detected city is prefixed.
                val foreignCity =
                    extractCity(raw)?.takeIf {
                        !it.equals(
                            detectedSettlement,
                            ignoreCase = true
                        ) &&
                            !it.equals(
                                detectedCity,
                                ignoreCase = true
                            )
                    }

                if (foreignCity == null) {
                    // Each non-region detected name may add a prefixed copy through
                    // qualifyWithCity, which returns the address unchanged when it already names a
                    // locality.
                    if (!isRegion(detectedSettlement)) {
                        candidates += qualifyWithCity(
                            raw,
                            detectedSettlement
                        )
                    }
                    if (!isRegion(detectedCity)) {
                        candidates += qualifyWithCity(
                            raw,
                            detectedCity
                        )
                    }
                }

                // The raw text is always among the candidates, so every non-blank address yields
                // at least one variant.
                candidates += raw

                // Duplicates are merged ignoring case only, keeping the first occurrence.
                val deduplicated =
                    candidates
                        .filterNot(
                            String::isBlank
                        ).distinctBy {
                            it.lowercase(Locale.ROOT)
                        }
                // The station label goes first, and any equal entry is removed from the rest.
                if (stationLabel == null) {
                    deduplicated
                } else {
                    listOf(stationLabel) +
                        deduplicated.filterNot { it.equals(stationLabel, ignoreCase = true) }
                }
            }
        // Only addresses with variants take part, and a route needs at least two of them.
        val activeSequences = variantsList.filter { it.isNotEmpty() }
        if (activeSequences.size < 2) return emptyList()
        val deduplicationSet = linkedSetOf<String>()
        val combinations =
            mutableListOf<
                List<String>
            >()
        // The route built from every point's top variant is added first, so it is always at index
        // 0 of the result.
        addCombination(
            deduplicationSet,
            combinations,
            activeSequences.map {
                it.first()
            }
        )
        // A depth-first walk over up to four variants per point then adds further routes; its copy
        // of the first route is rejected by the shared key set. Two points with three and two
        // variants give six routes in total, while five points with four variants each stop at 24.
        collectCombinations(
            combinations,
            activeSequences,
            deduplicationSet,
            0,
            mutableListOf()
        )
        return combinations
    }

    /**
     * Routes with fewer than two points are skipped. The key joins the parts with "|" in
     * lowercase, so routes that differ only in case count as one.
     */
    private fun addCombination(
        deduplicationSet: MutableSet<String>,
        combinations: MutableList<List<String>>,
        combo: List<String>,
    ) {
        if (combo.size < 2) return
        val key = combo.joinToString("|").lowercase(Locale.ROOT)
        if (deduplicationSet.add(key)) combinations += combo
    }

    /**
     * Builds each route in current by adding one variant per level and removing it after the
     * recursive call. The size check before and after each branch stops the whole walk once 24
     * routes exist, counting the one added before the walk.
     */
    private fun collectCombinations(
        combinations: MutableList<List<String>>,
        activeSequences: List<List<String>>,
        deduplicationSet: MutableSet<String>,
        index: Int,
        current: MutableList<String>,
    ) {
        if (combinations.size >= 24) return
        if (index == activeSequences.size) {
            addCombination(
                deduplicationSet,
                combinations,
                current.toList()
            )
            return
        }

        activeSequences[index].take(4).forEach { variant ->
            current.add(variant)
            collectCombinations(
                combinations,
                activeSequences,
                deduplicationSet,
                index + 1,
                current,
            )
            current.removeAt(current.lastIndex)
            if (combinations.size >= 24) return
        }
    }

    /**
     * Returns the street with its house number and any directly following building segments, with
     * entrance and floor text removed. "ул. Ленина, д. 5, к2, кв 3" gives "ул. Ленина, д. 5, к2",
     * because the flat segment does not match buildingPattern and ends the building list.
     */
    private fun extractStreetAddress(address: String): String? {
        val street = streetPattern.find(address) ?: return null
        val tail =
            address.substring(street.range.last + 1)
                .split(',')
                .map(String::trim)
                .dropWhile { part ->
                    part.isBlank()
                }
        val buildingParts = tail.takeWhile(buildingPattern::matches)
        val streetText = street.groupValues[1]
        return normalizeSeparators(
            (listOf(streetText.replace(entrancePattern, "")) + buildingParts)
                .joinToString(", ")
        )
    }

    /**
     * Splits on whitespace, uppercases the first letter of each word and rejoins with single
     * spaces, so "казань" becomes "Казань".
     */
    private fun capitalizeWords(value: String): String =
        Regex("\\s+").split(value)
            .filter { it.isNotBlank() }
            .joinToString(" ") { word -> word.replaceFirstChar { it.titlecase(Locale.ROOT) } }

    /**
     * Takes the last non-empty segment and drops a leading "г.", "город", "пгт" or "гп". The
     * result is accepted only if it has at least three characters and no digits, contains only
     * Cyrillic letters, spaces and hyphens with letters at both ends, and has no street-type word.
     * "ул. Ленина, 5, г. Казань" gives "Казань"; "Москва, Ленина ул" gives null.
     */
    private fun extractCity(address: String): String? {
        val rawCity =
            address.split(",").map(String::trim).lastOrNull {
                    value ->
                value.isNotEmpty()
            }
                ?: return null
        val cleanedCity =
            rawCity.replace(
                Regex(
                    "^(?:г\\.?|город|пгт\\.?|гп)\\s+",
                    RegexOption.IGNORE_CASE
                ),
                ""
            ).trim()
        if (
            cleanedCity.length < 3 ||
                cleanedCity.any {
                    it.isDigit()
                }
        ) {
            return null
        }
        val locality =
            Regex(
                "[А-Яа-яЁё][А-Яа-яЁё \\-]*[А-Яа-яЁё]"
            ).matches(
                cleanedCity
            )
        if (!locality) return null
        val words =
            cleanedCity.lowercase(Locale.ROOT)
                .replace('ё', 'е')
                .split(Regex("[\\s\\-]+"))
                .filter(String::isNotEmpty)
        return cleanedCity.takeIf {
                words.isEmpty() ||
                    words.none(streetTypes::contains)
            }
    }

    /**
     * Needs at least two entries and a non-blank prefix and suffix. The first and last entries are
     * replaced by them and the middle is kept, so ["a", "b", "c"] with "P" and "S" gives ["P",
     * "b", "S"], and a two-entry list gives just the prefix and suffix.
     */
    fun combineWithSuffix(
        combinations: List<String>,
        prefix: String,
        suffix: String,
    ): List<String> {
        if (
            combinations.size < 2 ||
                prefix.isBlank() ||
                suffix.isBlank()
        ) {
            return emptyList()
        }
        return listOf(
            prefix
        ).plus(
            combinations
                .drop(1)
                .dropLast(1)
        ).plus(
            suffix
        )
    }
}
