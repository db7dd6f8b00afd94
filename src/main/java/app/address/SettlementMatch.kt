/*
 * Bundles a matched settlement alias with formatted text, confidence and source.
 */
package app.address

internal data class SettlementMatch(val settlement: String, val tariffCity: String, val matchedAlias: String, val formatted: String, val confidence: Int, val source: String)
