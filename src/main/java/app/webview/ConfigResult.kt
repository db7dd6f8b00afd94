/*
 * Carries configuration entirely as strings. Ten fields must be given; the rest fall back to
 * defaults such as an empty string, "{}" or a comma-separated list of number:number pairs, and
 * pricingPolicyJson simply returns pricingPolicy.
 */
package app.webview

data class ConfigResult(
    val configVersion: String = "",
    val jsSsrCode: String,
    val baseUrl: String,
    val routePatterns: String,
    val blockExtensions: String,
    val distanceRegex: String,
    val durationTrafficRegex: String,
    val durationRegex: String,
    val pointCoordRegex: String,
    val desktopUa: String,
    val yandexDomains: String,
    val intercityKCurve: String = "30:0.38,55:0.39,80:0.50,120:0.62,160:0.72,220:0.80,350:0.86,500:0.90",
    val intercitySurcharge: String = "0",
    val intercityDistanceFactor: String = "1.5",
    val localSettlementGroups: String = "",
    val cityRegistry: String = "",
    val tariffs: String = "",
    val pricingPolicy: String = "",
    val addressCatalogManifest: String = "",
    val addressPacksManifest: String = "",
    /** Feature switches as a JSON object, e.g. {"cloud_gateway":{"mode":...}}. */
    val featuresJson: String = "{}"
) {
    /** The pricing policy JSON that the pricing code reads. */
    val pricingPolicyJson: String get() = pricingPolicy

    /**
     * Builds a copy that differs only in the script field, leaving this instance unchanged for
     * anyone still holding it.
     */
    fun withJsSsrCode(jsSsrCode: String): ConfigResult = copy(jsSsrCode = jsSsrCode)
}
