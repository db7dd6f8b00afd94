package app.pricing

import app.address.AddressCatalog
import app.address.AddressNormalizer

/**
 * Zone-surcharge rule checks. Kind 0: the rule is enabled and not in "shadow" mode, which only
 * describes a rule. Kind 1: the rule names no tariffs or the order's tariff.
 */
class RuleMatcher(private val tariffKey: String, private val kind: Int) : (ZoneSurchargeRule) -> Boolean {
    override fun invoke(rule: ZoneSurchargeRule): Boolean = when (kind) {
        0 -> rule.enabled && rule.mode != "shadow"
        else -> rule.tariffs.isEmpty() || tariffKey in rule.tariffs
    }
}

/**
 * Kind 0: the route's distance lies inside the rule's range, ends included. Kind 1: the rule's
 * surcharge for the distance (fixed amount plus the per-km rate), or null when that comes to
 * nothing. The result type follows the kind: Boolean for 0, ZoneSurchargeMatch? for 1.
 */
class DistanceRangeFilter<out R>(private val kind: Int, private val distanceKm: Double) : (ZoneSurchargeRule) -> R {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(rule: ZoneSurchargeRule): R = when (kind) {
        0 -> distanceKm >= rule.minDistanceKm && distanceKm <= rule.maxDistanceKm
        else -> (rule.fixedAmount + rule.perKm * distanceKm).takeIf { it > 0.0 }?.let { ZoneSurchargeMatch(it, rule.id, rule.note) }
    } as R
}

/** The rule names no cities, or the detected city or settlement among them. */
class ContainsFilter(private val city: String, private val settlement: String, private val kind: Int) : (ZoneSurchargeRule) -> Boolean {
    override fun invoke(rule: ZoneSurchargeRule): Boolean =
        rule.cities.isEmpty() || rule.cities.any { AddressCatalog.sameName(it, city) || AddressCatalog.sameName(it, settlement) }
}

/**
 * The route point fits the rule's terms: kind 0 checks the origin against rule.from, kind 1 the
 * destination against rule.to. No terms fit every point. A term fits when the point's text holds
 * it as whole words, or when it names the detected city or settlement and the point names no city
 * of its own.
 */
class MultiTermFilter(
    private val point: String,
    private val city: String,
    private val settlement: String,
    private val kind: Int,
) : (ZoneSurchargeRule) -> Boolean {
    override fun invoke(rule: ZoneSurchargeRule): Boolean {
        val terms = if (kind == 0) rule.from else rule.to
        if (terms.isEmpty()) return true
        val text = AddressNormalizer.normalize(point)
        return terms.any { term ->
            val normalized = AddressNormalizer.normalize(term)
            (normalized.isNotBlank() && AddressCatalog.containsName(text, normalized)) ||
                ((AddressCatalog.sameName(term, city) || AddressCatalog.sameName(term, settlement)) && CityResolver.findCityName(point) == null)
        }
    }
}
