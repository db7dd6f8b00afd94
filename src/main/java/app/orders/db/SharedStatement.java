/*
 * Supplies SQL for Room's SharedSQLiteStatement, which compiles the text returned by createQuery
 * when it builds a statement and then reuses that statement; one subclass covers many statements
 * through queryId. Ids 0 to 6 are the order_history writes that OrderHistoryDaoImpl sets up in its
 * constructor, and 7 deletes a city's cached_tariffs. Ids 8 to 26, plus the default, write to the
 * SystemIdInfo, WorkProgress, workspec and worktag tables. Placeholders are positional, so every
 * caller must bind in the order the ? marks appear in the chosen text.
 */
package app.orders.db;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

// Shared SQL statements, selected by queryId.
public final class SharedStatement extends SharedSQLiteStatement {
    /**
     * Fixed per instance, so an instance always yields the same SQL; callers pass ids as bare
     * numbers, so existing ids must keep their meaning.
     */
    public final int queryId;

    public SharedStatement(RoomDatabase roomDatabase, int queryId) {
        super(roomDatabase);
        this.queryId = queryId;
    }

    @Override
    public final String createQuery() {
        // Any id outside 0 to 26, including a negative one, falls through to the default worktag
        // delete rather than failing.
        switch (this.queryId) {
            case 0:
                return "DELETE FROM order_history WHERE orderFingerprint = ?";
            case 1:
                return "DELETE FROM order_history";
            case 2:
                // The seven placeholders are price, actualAt, updatedAt, price three times for the
                // deltas, then fingerprint. 100.0 forces real division: a difference of -1 on a
                // price of 3 gives about -33.3, where integer division would give -33.
                return "UPDATE order_history SET actualPrice = ?, actualAt = ?, updatedAt = ?, status = 'completed', factCaptureStatus = 'saved', factSkipReason = '', factPriceSource = 'manual', accuracyDeltaRub = predictedPrice - ?, accuracyDeltaPercent = 100.0 * (predictedPrice - ?) / ?, factSyncedAt = 0 WHERE orderFingerprint = ?";
            case 3:
                // The rating is bound twice; IS NULL is needed because != against NULL never
                // matches, so an unrated row would otherwise be skipped.
                return "UPDATE order_history SET passengerRating = ?, updatedAt = ? WHERE orderFingerprint = ? AND (passengerRating IS NULL OR passengerRating != ?)";
            case 4:
                return "UPDATE order_history SET predictionSyncedAt = ? WHERE orderFingerprint = ? AND updatedAt = ?";
            case 5:
                // The fourth placeholder may be bound to NULL.
                return "UPDATE order_history SET factSyncedAt = ? WHERE orderFingerprint = ? AND updatedAt = ? AND actualPrice IS ?";
            case 6:
                // Unlike id 2, this leaves rows that already have a price untouched.
                return "UPDATE order_history SET updatedAt = ?, factCaptureStatus = ?, factSkipReason = ?, factPointB = ?, factPriceSource = ?, factRawTextsJson = ?, factSyncedAt = 0 WHERE orderFingerprint = ? AND actualPrice IS NULL";
            case 7:
                return "DELETE FROM cached_tariffs WHERE city = ?";
            case 8:
                return "DELETE FROM SystemIdInfo where work_spec_id=? AND generation=?";
            case 9:
                return "DELETE FROM SystemIdInfo where work_spec_id=?";
            case 10:
                return "DELETE from WorkProgress where work_spec_id=?";
            case 11:
                return "DELETE FROM WorkProgress";
            case 12:
                return "UPDATE workspec SET run_attempt_count=0 WHERE id=?";
            case 13:
                return "UPDATE workspec SET next_schedule_time_override=? WHERE id=?";
            case 14:
                // 9223372036854775807 is Long.MAX_VALUE; the row changes only when both id and
                // generation match.
                return "UPDATE workspec SET next_schedule_time_override=9223372036854775807 WHERE (id=? AND next_schedule_time_override_generation=?)";
            case 15:
                return "UPDATE workspec SET schedule_requested_at=? WHERE id=?";
            case 16:
                return "UPDATE workspec SET schedule_requested_at=-1 WHERE state NOT IN (2, 3, 5)";
            case 17:
                // Deletes rows in states 2, 3 or 5 only when no dependency row lists them as a
                // prerequisite of a workspec outside those states.
                return "DELETE FROM workspec WHERE state IN (2, 3, 5) AND (SELECT COUNT(*)=0 FROM dependency WHERE     prerequisite_id=id AND     work_spec_id NOT IN         (SELECT id FROM workspec WHERE state IN (2, 3, 5)))";
            case 18:
                return "UPDATE workspec SET generation=generation+1 WHERE id=?";
            case 19:
                return "UPDATE workspec SET stop_reason=? WHERE id=?";
            case 20:
                return "DELETE FROM workspec WHERE id=?";
            case 21:
                return "UPDATE workspec SET state=? WHERE id=?";
            case 22:
                // SQLite evaluates every SET expression against the old row, so the CASE reads the
                // state from before it becomes 5.
                return "UPDATE workspec SET stop_reason = CASE WHEN state=1 THEN 1 ELSE -256 END, state=5 WHERE id=?";
            case 23:
                return "UPDATE workspec SET period_count=period_count+1 WHERE id=?";
            case 24:
                return "UPDATE workspec SET output=? WHERE id=?";
            case 25:
                return "UPDATE workspec SET last_enqueue_time=? WHERE id=?";
            case 26:
                return "UPDATE workspec SET run_attempt_count=run_attempt_count+1 WHERE id=?";
            default:
                return "DELETE FROM worktag WHERE work_spec_id=?";
        }
    }
}
