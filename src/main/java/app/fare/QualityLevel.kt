package app.fare

/** The verdict on an order against the driver's thresholds. */
enum class QualityLevel { GOOD, MEDIUM, BAD }
