/*
 * Value type pairing a currency code with its display symbol.
 */
package app.pricing

data class Currency(val code: String, val symbol: String) {
    override fun toString(): String = "Unit(code=$code, symbol=$symbol)"
}
