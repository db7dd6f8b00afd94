/*
 * Collects diagnostics for one route lookup: the result or an error message, counts of captured
 * URLs, each method attempt and route-page coordinates. Defaults stand for nothing captured or
 * checked.
 */
package app.webview

data class WvRouteDiagnostic(
	val result: YandexRouteResult?,
	val errorMessage: String,
	val capturedUrls: Int = 0,
	val capturedRouteUrls: Int = 0,
	val sampleUrls: List<String> = emptyList(),
	val currentUrl: String = "",
	val methods: List<MethodAttempt> = emptyList(),
	val hasRouterResponse: Boolean = false,
	val coordRoutePageA: Double = 0.0,
	val coordRoutePageLonA: Double = 0.0,
	val coordRoutePageB: Double = 0.0,
	val coordRoutePageLonB: Double = 0.0,
	val variantIndex: Int = 0,
	val variantAddresses: List<String> = emptyList(),
	val routePageVerified: Boolean = false
) {
	/**
	 * Only coordRoutePageA and coordRoutePageB are tested, so a value of exactly 0.0 in either
	 * counts as absent.
	 */
	val hasCoordinates: Boolean get() = coordRoutePageA != 0.0 && coordRoutePageB != 0.0
	/**
	 * Space-joined, e.g. "fetch:FAIL(таймаут) okhttp-ssr:OK(x)".
	 */
	fun joinMethods(): String = methods.joinToString(" ") { ma ->
		"${ma.name}:${if (ma.succeeded) "OK" else "FAIL"}(${ma.detail})"
	}
	/**
	 * The failed attempts as "name: detail", joined with "; ", e.g. "okhttp-ssr: нет RR; fetch:
	 * таймаут"; empty when none failed.
	 */
	fun failureSummary(): String = methods.filter { !it.succeeded }.joinToString("; ") { "${it.name}: ${it.detail}" }
}
