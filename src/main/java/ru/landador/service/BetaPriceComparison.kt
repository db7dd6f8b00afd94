package ru.landador.service

/**
 * One beta comparison of the app's own price (s8) with the web price (web) for an order request;
 * [status] moves on as the comparison finishes (PriceRecordUpdater replaces it).
 */
data class BetaPriceComparison(
    val requestId: Long,
    val fingerprint: String,
    val startedAt: Long,
    val currency: String,
    val status: String,
    val s8: Double,
    val web: Double,
)
