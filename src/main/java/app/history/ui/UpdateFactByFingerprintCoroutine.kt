package app.history.ui

import kotlin.math.roundToInt
import org.json.JSONArray
import app.orderhistory.OrderHistoryRecord
import ru.s8.price.database.OrderDatabase

// Returns null when no record with this fingerprint exists.
internal suspend fun OrderHistoryDatabaseStatic(
    db: OrderDatabase,
    fingerprint: String,
    fact: TripFact,
    waypoints: java.util.ArrayList<String>
): OrderHistoryRecord? {
    val dao = db.orderDao()
    val existing = dao.getByFingerprint(fingerprint) ?: return null
    val now = System.currentTimeMillis()

    // Считаем ошибку прогноза
    val factMin = fact.actualPrice
    val errorMin = existing.predictedPrice - factMin
    // Percentage to one decimal: predicted 310, fact 300 gives 10*100/300 = 3.33, so 3.3. A fact
    // of 0 or below gives 0.0 instead of dividing by zero.
    val errorPct = if (factMin <= 0) 0.0 else (errorMin * 100.0 / factMin * 10.0).roundToInt() / 10.0

    // Stores at most the first 80 waypoints.
    val safeWaypointsJson = JSONArray(waypoints.take(80)).toString()

    // Fields not listed keep the existing record's values.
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
        factRawTextsJson = safeWaypointsJson,
        accuracyDeltaRub = errorMin,
        accuracyDeltaPercent = errorPct,
        factSyncedAt = 0L
    )

    dao.upsert(updated)
    return updated
}
