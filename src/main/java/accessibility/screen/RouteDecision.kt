package accessibility.screen

/** What became of a route check: its status and reason, when it was made and how sure it is (0..1). */
data class RouteDecision(
    val status: String,
    val reason: String,
    val timestampMs: Long,
    val confidence: Double,
)
