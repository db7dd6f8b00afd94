/*
 * Carries a settlement id with its name, tariff city and canonical name.
 */
package app.address

internal data class CatalogRow(val settlementId: Long, val settlement: String, val tariffCity: String, val canonicalName: String)
