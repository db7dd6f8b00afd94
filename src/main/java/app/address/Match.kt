/*
 * Bundles a matched canonical name with formatted text, confidence and source.
 */
package app.address

internal data class Match(val settlement: String, val tariffCity: String, val canonicalName: String, val formatted: String, val confidence: Int, val source: String)
