/*
 * Declares Room's queries over order_history: insert, reads by recency or fingerprint, queues of
 * rows awaiting prediction or fact upload, guarded sync marks, and updates for facts, diagnostics
 * and rating. Rows are addressed by orderFingerprint. A row leaves a pending queue once its
 * synced-at column is nonzero. saveManualFact and updateFactDiagnostics write factSyncedAt back to
 * 0, so the row becomes eligible for pendingFacts again.
 */
package app.orders.db

import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import app.orderhistory.OrderHistoryRecord

import kotlinx.coroutines.flow.Flow

/**
 * Every method but observeRecent is a suspend function: the Java implementation receives the
 * result's Continuation and returns Kotlin's suspension marker or the result.
 */
interface OrderHistoryDao {
    /**
     * With REPLACE, a record that clashes on a unique key replaces the old row; the Long is the id
     * of the inserted row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: OrderHistoryRecord): Long

    /**
     * The newest records come first, so the limit keeps the latest ones.
     */
    @Query("SELECT * FROM order_history ORDER BY createdAt DESC LIMIT :limit")
    suspend fun recent(limit: Int): List<OrderHistoryRecord>

    @Query("SELECT * FROM order_history WHERE orderFingerprint = :fingerprint LIMIT 1")
    suspend fun getByFingerprint(fingerprint: String): OrderHistoryRecord?

    @Query("SELECT * FROM order_history WHERE predictionSyncedAt = 0 ORDER BY updatedAt ASC LIMIT :limit")
    suspend fun pendingPredictions(limit: Int): List<OrderHistoryRecord>

    /**
     * A row needs fact upload once it has a price or any non-empty factCaptureStatus; ordering by
     * oldest updatedAt lets the limit take the longest-waiting rows first.
     */
    @Query("SELECT * FROM order_history WHERE factSyncedAt = 0 AND (actualPrice IS NOT NULL OR factCaptureStatus != '') ORDER BY updatedAt ASC LIMIT :limit")
    suspend fun pendingFacts(limit: Int): List<OrderHistoryRecord>

    /**
     * Matches nothing if updatedAt has moved since the caller read the row.
     */
    @Query("UPDATE order_history SET predictionSyncedAt = :syncedAt WHERE orderFingerprint = :fingerprint AND updatedAt = :expectedUpdatedAt")
    suspend fun markPredictionSynced(fingerprint: String, syncedAt: Long, expectedUpdatedAt: Long)

    /**
     * Both guards must equal what the caller read; a null Int? is bound as NULL.
     */
    @Query("UPDATE order_history SET factSyncedAt = :syncedAt WHERE orderFingerprint = :fingerprint AND updatedAt = :expectedUpdatedAt AND actualPrice IS :expectedActualPrice")
    suspend fun markFactSynced(fingerprint: String, syncedAt: Long, expectedUpdatedAt: Long, expectedActualPrice: Int?)

    /**
     * Returns the number of rows changed, which is 0 when no fingerprint matches; it also marks
     * the order completed and recomputes both accuracy deltas from predictedPrice.
     */
    @Query("UPDATE order_history SET actualPrice = :price, actualAt = :now, updatedAt = :now, status = 'completed', factCaptureStatus = 'saved', factSkipReason = '', factPriceSource = 'manual', accuracyDeltaRub = predictedPrice - :price, accuracyDeltaPercent = 100.0 * (predictedPrice - :price) / :price, factSyncedAt = 0 WHERE orderFingerprint = :fingerprint")
    suspend fun saveManualFact(fingerprint: String, price: Int, now: Long): Int

    /**
     * Only rows with no actualPrice are touched, so diagnostics never overwrite a saved manual
     * fact; returns the number of rows changed.
     */
    @Query("UPDATE order_history SET updatedAt = :updatedAt, factCaptureStatus = :status, factSkipReason = :reason, factPointB = :pointB, factPriceSource = :priceSource, factRawTextsJson = :rawTextsJson, factSyncedAt = 0 WHERE orderFingerprint = :fingerprint AND actualPrice IS NULL")
    suspend fun updateFactDiagnostics(fingerprint: String, updatedAt: Long, status: String, reason: String, pointB: String, priceSource: String, rawTextsJson: String): Int

    @Query("DELETE FROM order_history WHERE orderFingerprint = :fingerprint")
    suspend fun deleteRecord(fingerprint: String)

    @Query("DELETE FROM order_history")
    suspend fun clearHistory()

    /**
     * Writing the same rating again matches nothing and returns 0, and updatedAt stays as it was.
     */
    @Query("UPDATE order_history SET passengerRating = :rating, updatedAt = :now WHERE orderFingerprint = :fingerprint AND (passengerRating IS NULL OR passengerRating != :rating)")
    suspend fun updatePassengerRating(fingerprint: String, rating: Double, now: Long): Int

    /**
     * Not a suspend function: the Flow emits a fresh list whenever order_history changes.
     */
    @Query("SELECT * FROM order_history ORDER BY createdAt DESC LIMIT :limit")
    fun observeRecent(limit: Int): Flow<List<OrderHistoryRecord>>
}
