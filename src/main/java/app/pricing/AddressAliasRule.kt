/*
 * Immutable value holder for one alias rule, with equality and copy.
 */
package app.pricing

data class AddressAliasRule(
    val id: String,
    val city: String,
    val from: List<String>,
    val to: String,
    val match: String,
    val priority: Int,
    val enabled: Boolean
)
