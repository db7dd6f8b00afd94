package app.pricing

/**
 * Optional thin cloud gateway.
 */
data class CloudGateway(
    val enabled: Boolean = false,
    val mode: String = "shadow",
    val url: String = "",
    val timeoutMs: Long = 1200L,
    val minConfidenceForVariant: Double = 0.72,
    val useCoordinateVariants: Boolean = false,
    val minConfidenceForCoordinates: Double = 0.82,
    val directFunctionUrl: String = "",
    val directFunctionToken: String = ""
)
