package app.orders.db;

import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import app.orderhistory.OrderHistoryRecord;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

/**
 * Every method but observeRecent is a suspend function: the result arrives through the
 * Continuation and the Object return carries Kotlin's suspension marker.
 */
public interface OrderHistoryDao {
    /**
     * On a conflict the stored row is replaced by record as a whole, so sync timestamps and fact
     * columns come from record, not from the old row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Object upsert(OrderHistoryRecord record, Continuation<? super Long> continuation);

    @Query("SELECT * FROM order_history ORDER BY createdAt DESC LIMIT :limit")
    Object recent(int limit, Continuation<? super List<OrderHistoryRecord>> continuation);

    @Query("SELECT * FROM order_history WHERE orderFingerprint = :fingerprint LIMIT 1")
    Object getByFingerprint(String fingerprint, Continuation<? super OrderHistoryRecord> continuation);

    @Query("SELECT * FROM order_history WHERE predictionSyncedAt = 0 ORDER BY updatedAt ASC LIMIT :limit")
    Object pendingPredictions(int limit, Continuation<? super List<OrderHistoryRecord>> continuation);

    /**
     * A row is pending only if it is unsent and has either a price or a diagnostics status. A row
     * with no price and an empty status is never returned.
     */
    @Query("SELECT * FROM order_history WHERE factSyncedAt = 0 AND (actualPrice IS NOT NULL OR factCaptureStatus != '') ORDER BY updatedAt ASC LIMIT :limit")
    Object pendingFacts(int limit, Continuation<? super List<OrderHistoryRecord>> continuation);

    /**
     * The row is marked only if it is unchanged since it was read. A newer updatedAt leaves it
     * pending for the next round.
     */
    @Query("UPDATE order_history SET predictionSyncedAt = :syncedAt WHERE orderFingerprint = :fingerprint AND updatedAt = :expectedUpdatedAt")
    Object markPredictionSynced(String fingerprint, long syncedAt, long expectedUpdatedAt, Continuation<? super Unit> continuation);

    /**
     * IS compares null-safely, so a null expectedActualPrice matches only rows that still have no
     * price.
     */
    @Query("UPDATE order_history SET factSyncedAt = :syncedAt WHERE orderFingerprint = :fingerprint AND updatedAt = :expectedUpdatedAt AND actualPrice IS :expectedActualPrice")
    Object markFactSynced(String fingerprint, long syncedAt, long expectedUpdatedAt, Integer expectedActualPrice, Continuation<? super Unit> continuation);

    @Query("UPDATE order_history SET actualPrice = :price, actualAt = :now, updatedAt = :now, status = 'completed', factCaptureStatus = 'saved', factSkipReason = '', factPriceSource = 'manual', accuracyDeltaRub = predictedPrice - :price, accuracyDeltaPercent = 100.0 * (predictedPrice - :price) / :price, factSyncedAt = 0 WHERE orderFingerprint = :fingerprint")
    Object saveManualFact(String fingerprint, int price, long now, Continuation<? super Integer> continuation);

    @Query("UPDATE order_history SET updatedAt = :updatedAt, factCaptureStatus = :status, factSkipReason = :reason, factPointB = :pointB, factPriceSource = :priceSource, factRawTextsJson = :rawTextsJson, factSyncedAt = 0 WHERE orderFingerprint = :fingerprint AND actualPrice IS NULL")
    Object updateFactDiagnostics(String fingerprint, long updatedAt, String status, String reason, String pointB, String priceSource, String rawTextsJson, Continuation<? super Integer> continuation);

    @Query("DELETE FROM order_history WHERE orderFingerprint = :fingerprint")
    Object deleteRecord(String fingerprint, Continuation<? super Unit> continuation);

    @Query("DELETE FROM order_history")
    Object clearHistory(Continuation<? super Unit> continuation);

    /**
     * An equal rating is skipped, so updatedAt is not bumped and 0 is returned. The IS NULL branch
     * is needed because NULL != rating is never true.
     */
    @Query("UPDATE order_history SET passengerRating = :rating, updatedAt = :now WHERE orderFingerprint = :fingerprint AND (passengerRating IS NULL OR passengerRating != :rating)")
    Object updatePassengerRating(String fingerprint, double rating, long now, Continuation<? super Integer> continuation);

    @Query("SELECT * FROM order_history ORDER BY createdAt DESC LIMIT :limit")
    Flow observeRecent(int limit);
}
