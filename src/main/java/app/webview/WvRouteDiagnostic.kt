package app.webview

data class WvRouteDiagnostic(
	val result: YandexRouteResult?,
	val errorMessage: String,
	val interceptedCount: Int = 0,
	val routeUrlCount: Int = 0,
	val topUrls: List<String> = emptyList(),
	val capturedRouteUrl: String = "",
	val methods: List<MethodAttempt> = emptyList(),
	val ssrFoundRR: Boolean = false,
	val coordLatA: Double = 0.0,
	val coordLonA: Double = 0.0,
	val coordLatB: Double = 0.0,
	val coordLonB: Double = 0.0,
	val selectedVariantIndex: Int = 0,
	val selectedVariantPoints: List<String> = emptyList(),
	val routePageVerified: Boolean = false
) {
	/**
	 * Only latitudes are checked, so a point at exactly latitude 0.0 counts as unset.
	 */
	val hasCoordinates: Boolean get() = coordLatA != 0.0 && coordLatB != 0.0
	/**
	 * Space-separated, e.g. "a:OK(x) b:FAIL(y)"; empty string when there are no methods.
	 */
	fun joinMethods(): String = methods.joinToString(" ") { ma ->
		"${ma.method}:${if (ma.success) "OK" else "FAIL"}(${ma.note})"
	}
}
