/*
 * Gathers tunable settings into one data value; every field has a default, so Policy() alone is
 * complete and its version reads "defaults".
 */
package app.pricing

import app.pricing2.RideUtils

/**
 * Default money tokens hold symbols, words and ISO codes for seven currencies. Nested settings
 * come from their no-argument constructors, and the three string fields and both rule lists start
 * empty. Being a data class, copy() can change one field and keep the rest.
 */
data class Policy(
    val version: String = "defaults",
    val tariffAliases: Map<String, List<String>> = RideUtils.defaultTariffAliases(),
    val moneyTokens: List<String> = listOf(
        "₽", "руб", "руб.", "р", "RUB",
        "₸", "тг", "тг.", "тенге", "KZT",
        "Br", "BYN", "бел руб", "бел. руб.",
        "с", "сом", "KGS",
        "so'm", "сум", "UZS",
        "₾", "лари", "GEL",
        "֏", "драм", "AMD",
    ),
    val originMarkers: List<String> = listOf("Откуда"),
    val destinationMarkers: List<String> = listOf("Куда"),
    val addressRejectKeywords: List<String> = listOf(
        "₽", "руб", "заказ", "принять", "маршрут", "комфорт", "эконом", "подача",
    ),
    val addressKeywords: List<String> = RideUtils.defaultAddressKeywords(),
    val extraKeywords: Map<String, List<String>> = RideUtils.defaultExtraKeywords(),
    val quality: QualityThresholds = QualityThresholds(),
    val routeValidation: RouteValidation = RouteValidation(),
    val offlinePickupResolution: OfflinePickupResolution = OfflinePickupResolution(),
    val cloudGateway: CloudGateway = CloudGateway(),
    val intercityKCurve: String = "",
    val intercityDistanceFactor: String = "",
    val localSettlementGroups: String = "",
    val zoneSurcharges: List<ZoneSurchargeRule> = emptyList(),
    val addressAliases: List<AddressAliasRule> = emptyList(),
)
