/*
 * Records a captured trip fact against an existing history record found by fingerprint. It
 * computes the prediction error and stores the raw texts as JSON. It then upserts a copy marked
 * completed, with the fact saved and factSyncedAt reset to 0.
 */
package app.history.ui

import kotlin.math.roundToInt
import org.json.JSONArray
import app.orderhistory.OrderHistoryRecord
import ru.s8.price.database.OrderDatabase

// Returns null when no record with this fingerprint exists.
internal suspend fun updateFactByFingerprint(
    db: OrderDatabase,
    fingerprint: String,
    fact: TripFact,
    rawTexts: java.util.ArrayList<String>
): OrderHistoryRecord? {
    val dao = db.orderDao()
    val existing = dao.getByFingerprint(fingerprint) ?: return null
    val now = System.currentTimeMillis()

    // Считаем ошибку прогноза
    val factPrice = fact.actualPrice
    val errorRub = existing.predictedPrice - factPrice
    // The percentage is rounded to one decimal. For example, predicted 550 and fact 500 give
    // errorRub 50, and (50*100/500*10).roundToInt()/10 gives 10.0. A fact of zero or less gives
    // 0.0.
    val errorPct = if (factPrice <= 0) 0.0 else (errorRub * 100.0 / factPrice * 10.0).roundToInt() / 10.0

    // Stores at most the first 80 raw texts.
    val rawTextsJson = JSONArray(rawTexts.take(80)).toString()

    val updated = existing.copy(
        status = "completed",
        updatedAt = now,
        actualAt = now,
        factCaptureStatus = "saved",
        factSkipReason = "",
        factPointB = fact.pointB,
        factPriceSource = "payment_block",
        actualPrice = fact.actualPrice,
        actualDurationMin = fact.actualDurationMin,
        paymentMethod = fact.paymentMethod,
        factRawTextsJson = rawTextsJson,
        accuracyDeltaRub = errorRub,
        accuracyDeltaPercent = errorPct,
        factSyncedAt = 0L
    )

    dao.upsert(updated)
    return updated
}
