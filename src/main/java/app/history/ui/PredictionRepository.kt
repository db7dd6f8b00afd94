/*
 * Stores trip price predictions, and later trip facts and diagnostics, in the Room order database,
 * keyed by order fingerprint, and pushes unsynced rows through the sync API. upsertPrediction
 * rewrites the prediction half of a row while carrying over its fact half. saveFact and
 * updateDiagnostics change rows that already exist. syncPending sends pending predictions, then
 * pending facts, and marks each row that was sent.
 */
package app.history.ui

import android.content.Context
import androidx.room.withTransaction
import app.orderhistory.OrderHistoryRecord
import app.sync.OrderSyncApi
import ru.s8.price.database.OrderDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import kotlin.math.roundToInt

object PredictionRepository {
    /**
     * Attaches a captured trip fact to the stored prediction for fingerprint; returns the updated
     * row, or null when there is none.
     */
    suspend fun saveFact(
        context: Context,
        fingerprint: String,
        fact: TripFact,
        rawTexts: ArrayList<String>,
    ): OrderHistoryRecord? {
        // A blank fingerprint is refused with null before any database access.
        if (fingerprint.isBlank()) return null
        val db = OrderDatabase.getInstance(context)
        // Read and fact write share one transaction, so the returned row includes this fact.
        return db.withTransaction { updateFactByFingerprint(db, fingerprint, fact, rawTexts) }
    }

    /**
     * Writes route diagnostics with the current time onto the row for fingerprint, then starts a
     * sync only if a row was changed.
     */
    suspend fun updateDiagnostics(
        context: Context,
        fingerprint: String,
        state: String,
        level: String,
        reason: String,
        error: String,
        variantPlanRaw: List<String>,
    ) {
        if (fingerprint.isBlank()) return
        val dao = OrderDatabase.getInstance(context).orderDao()
        val now = System.currentTimeMillis()
        // The variant plan is cut to its first 80 entries before JSON encoding, so 120 entries
        // store 80. An updated-row count of 0 or less means no row has this fingerprint, and the
        // method returns without syncing.
        if (dao.updateFactDiagnostics(fingerprint, now, state, level, reason, error, JSONArray(variantPlanRaw.take(80)).toString()) <= 0) return
        // Syncing here pushes the changed row together with any other rows still pending.
        syncPending(context)
    }

    /**
     * Creates or rewrites the prediction for the input's fingerprint inside one transaction.
     */
    suspend fun upsertPrediction(context: Context, input: PredictionInput) {
        // Blank fingerprints are ignored, so no keyless row is written here.
        if (input.orderFingerprint.isBlank()) return
        val db = OrderDatabase.getInstance(context)
        db.withTransaction {
            val dao = db.orderDao()
            val now = System.currentTimeMillis()
            // The old row is read in the same transaction as the upsert, so fact data can't slip
            // in between the read and the write and be overwritten.
            val old = dao.getByFingerprint(input.orderFingerprint)

            // Status, createdAt, actualAt, every fact field and factSyncedAt carry over from the old
            // row. predictionSyncedAt resets to 0 and predictedAt is set to now on every call.
            val record = OrderHistoryRecord(
                id = old?.id ?: 0L,
                orderFingerprint = input.orderFingerprint,
                routeKey = input.routeKey,
                status = old?.status ?: "predicted",
                createdAt = old?.createdAt ?: now,
                updatedAt = now,
                predictedAt = now,
                actualAt = old?.actualAt ?: 0L,
                pointA = input.pointA,
                pointB = input.pointB,
                waypoint = input.waypoint,
                tariffClass = input.tariffClass,
                city = input.city,
                routeSource = input.routeSource,
                predictedPrice = input.predictedPrice.roundToInt(),
                formulaPrice = input.formulaPrice,
                priceSource = input.priceSource,
                pricingTraceJson = input.pricingTraceJson,
                predictedDistanceKm = input.predictedDistanceKm,
                predictedDurationMin = input.predictedDurationMin,
                screenYandexPrice = input.screenYandexPrice,
                screenBonus = input.screenBonus,
                surgeMultiplier = input.surgeMultiplier,
                kCurveMultiplier = input.kCurveMultiplier,
                isIntercity = input.isIntercity,
                billingIntercity = input.billingIntercity,
                pickupDistanceKm = input.pickupDistanceKm,
                pickupDurationMin = input.pickupDurationMin,
                paidPickupAmount = input.paidPickupAmount,
                paidPickupRawText = input.paidPickupRawText,
                extrasJson = JSONArray(input.extras).toString(),
                predictionRawTextsJson = JSONArray(input.rawTexts.take(80)).toString(),
                screenPickupText = input.screenPickupText,
                routeMethods = input.routeMethods,
                routeVariantCount = input.routeVariantCount,
                routeVariantPlanJson = JSONArray(input.routeVariantPlan.map { JSONArray(it) }).toString(),
                routeSelectedVariantIndex = input.routeSelectedVariantIndex,
                routeSelectedVariantJson = JSONArray(input.routeSelectedVariantPoints).toString(),
                routeOriginPriority = input.routeOriginPriority,
                routeCityContext = input.routeCityContext,
                routeError = input.routeError,
                routeRejectReason = input.routeRejectReason,
                routeDiagState = input.routeDiagState,
                routeConfidenceScore = input.routeConfidenceScore,
                routeConfidenceLevel = input.routeConfidenceLevel,
                routeConfidenceReason = input.routeConfidenceReason,
                anchorAUsed = input.anchorAUsed,
                anchorADistanceKm = input.anchorADistanceKm,
                anchorARejectedReason = input.anchorARejectedReason,
                driverGpsAgeSec = input.driverGpsAgeSec,
                driverGpsAccuracyM = input.driverGpsAccuracyM,
                appVersionName = "2.2.5",
                appVersionCode = 106,
                factCaptureStatus = old?.factCaptureStatus.orEmpty(),
                factSkipReason = old?.factSkipReason.orEmpty(),
                factPointB = old?.factPointB.orEmpty(),
                factPriceSource = old?.factPriceSource.orEmpty(),
                actualPrice = old?.actualPrice,
                actualDurationMin = old?.actualDurationMin,
                paymentMethod = old?.paymentMethod.orEmpty(),
                factRawTextsJson = old?.factRawTextsJson ?: "[]",
                accuracyDeltaRub = old?.accuracyDeltaRub,
                accuracyDeltaPercent = old?.accuracyDeltaPercent,
                predictionSyncedAt = 0L,
                factSyncedAt = old?.factSyncedAt ?: 0L,
                // Only a finite rating between 1 and 5 is kept; the new one wins over the stored one.
                passengerRating = input.passengerRating?.takeIf { it.isFinite() && it in 1.0..5.0 }
                    ?: old?.passengerRating?.takeIf { it.isFinite() && it in 1.0..5.0 },
            )
            // Reusing the old id makes the upsert replace the existing row rather than add a
            // second one for the same fingerprint. A new row goes in with id 0. The price is
            // rounded, so 412.6 becomes 413. A new rating of 0.0 with a stored 4.5 keeps 4.5.
            dao.upsert(record)
        }
    }

    /**
     * Runs in two passes, predictions first and then facts, each capped at 50 rows per call. Rows
     * are sent one at a time, and a failed send leaves its row pending for a later call.
     */
    suspend fun syncPending(context: Context) {
        val dao = OrderDatabase.getInstance(context).orderDao()

        dao.pendingPredictions(50).forEach { record ->
            val sent = withContext(Dispatchers.IO) { OrderSyncApi.sendPrediction(context, record) }
            if (sent) {
                // The sent row's updatedAt goes along with the sync time, identifying the version
                // that was sent.
                dao.markPredictionSynced(record.orderFingerprint, System.currentTimeMillis(), record.updatedAt)
            }
        }

        dao.pendingFacts(50).forEach { record ->
            val sent = withContext(Dispatchers.IO) { OrderSyncApi.sendFact(context, record) }
            if (sent) {
                // Fact sync also passes the sent actualPrice alongside the row's updatedAt.
                dao.markFactSynced(record.orderFingerprint, System.currentTimeMillis(), record.updatedAt, record.actualPrice)
            }
        }
    }
}
