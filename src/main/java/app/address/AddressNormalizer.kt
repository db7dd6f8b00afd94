/*
 * Turns free-form Russian address text into comparable forms: normalize lowercases, folds ё into е
 * and collapses every run of characters that are neither letters nor digits into one space. The
 * other functions split an address at commas, normalize each part and either list street-name
 * variants or pick out known city names, stripping settlement-type and street-type words with
 * regular expressions.
 */
package app.address

import java.util.Locale

object AddressNormalizer {
    /**
     * Captures the name after a leading settlement-type word or one-letter abbreviation and
     * whitespace; expects normalized text.
     */
    val RUSSIAN_PREFIXED_NAME = Regex(
        "^(?:" +
                "город|г|село|с|поселок|посёлок|п|хутор|станица|деревня|аул" +
                ")\\s+(.+)$",
    )

    private val cityPrefixPattern = Regex(
        "^(" +
                "город|г|село|с|поселок|посёлок|п|хутор|станица|деревня|аул|микрорайон|мкр" +
                ")\\s+",
    )

    /**
     * Matches components that begin with a region or district word, which matchCandidates drops
     * before looking for cities.
     */
    private val regionTypePattern = Regex(
        "^(?:" +
                "(?:городской|муниципальный)\\s+округ|" +
                "муниципальное\\s+образование|" +
                "район|область|край|республика" +
                ")(?:\\s|$)",
    )

    fun extractVariants(address: String): List<String> {
        return address
            .split(',')
            .map { it.trim() }
            .filter { component -> !component.isBlank() }
            .map(::normalize)
            .filterNot { it.isBlank() }
            // Short components containing digits are house numbers, not street names.
            .filterNot { value -> value.any { it.isDigit() } && value.split(' ').size <= 2 }
            .flatMapTo(linkedSetOf()) { value -> listOfNotNull(value, stripStreetType(value)) }
            .toList()
    }

    fun matchCandidates(address: String, knownCityNames: List<String>): Set<String> {
        // Names shorter than three characters after normalizing are ignored; with none left there
        // is nothing to match.
        val cityNames = knownCityNames.map(::normalize).filterTo(linkedSetOf()) { it.length >= 3 }
        if (cityNames.isEmpty()) return emptySet()
        val components = address
            .split(',')
            .map(::normalize)
            .filter { component ->
                !component.isBlank() && !regionTypePattern.containsMatchIn(component)
            }
        val prefixed = linkedSetOf<String>()
        components.forEach { component ->
            if (component in cityNames) prefixed.add(component)
            stripRegionWord(component)
                ?.takeIf(cityNames::contains)
                ?.let(prefixed::add)
        }
        // Exact matches, direct or after stripping a settlement word, take precedence: "г. Казань"
        // becomes "г казань" and then "казань". Only when there are none does the looser
        // whole-word search run.
        if (prefixed.isNotEmpty()) return prefixed
        val containing = linkedSetOf<String>()
        components.forEach { component ->
            cityNames.forEach { city ->
                val pattern = "(?:^|\\s)${Regex.escape(city)}(?:$|\\s)"
                if (Regex(pattern).containsMatchIn(component)) containing.add(city)
            }
        }
        return containing
    }

    fun normalize(value: String): String {
        val lowercased = value
            .lowercase(Locale.ROOT)
            .replace('ё', 'е')
        val punctuationFree = lowercased.replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
        return punctuationFree.replace(Regex("\\s+"), " ")
    }

    fun stripRegionWord(value: String): String? {
        val normalized = normalize(value)
        val replaced = cityPrefixPattern.replaceFirst(normalized, "")
        val candidate = replaced.trim()
        // Null when no prefix was removed or nothing remains, e.g. a lone "г", which has no
        // trailing whitespace.
        return candidate.takeUnless { it.isBlank() || it == normalized }
    }

    /**
     * Expects normalized input: "пр т" is how "пр-т" reads after normalize. Removes one leading
     * type word, then one trailing one; returns null only when nothing remains.
     */
    fun stripStreetType(value: String): String? {
        val withoutPrefix = Regex(
            "^(" +
                    "улица|ул|проспект|просп|пр т|переулок|пер|шоссе|набережная|бульвар" +
                    ")\\s+",
        ).replaceFirst(value, "")
        val withoutSuffix = Regex(
            "\\s+(" +
                    "улица|ул|проспект|просп|шоссе|бульвар" +
                    ")$",
        ).replace(withoutPrefix, "")
        val candidate = withoutSuffix.trim()
        return candidate.takeUnless { it.isBlank() }
    }
}
