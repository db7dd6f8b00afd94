/*
 * Implements OrderHistoryDao on a RoomDatabase by wrapping each suspend method in a Callable run
 * through CoroutinesRoom.execute, which returns either the result or the coroutine suspension
 * marker. Writes reuse SQL statements created once in the constructor and kept in public fields;
 * the task classes read those fields back from this owner. Reads acquire a pooled RoomSQLiteQuery
 * per call, bind the limit or fingerprint, and hand it to TripQuery with a mode number. Writes
 * pass true to execute and reads pass false plus a cancellation signal, while observeRecent builds
 * a Flow tied to the order_history table instead.
 */
package app.orders.db;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import app.orderhistory.OrderHistoryRecord;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

public final class OrderHistoryDaoImpl implements OrderHistoryDao {
    /**
     * The database on which every task opens its transaction.
     */
    public final RoomDatabase database;
    /**
     * Used only by DaoTask id 1 for upsert.
     */
    public final OrderDatabaseInsertionAdapter insertAdapter;
    /**
     * Each statement is compiled on first use and then reused; if two tasks acquire it at once,
     * Room compiles a separate one for the second task rather than sharing the bound statement.
     */
    public final SharedStatement deleteByFingerprintStatement;
    public final SharedStatement deleteAllStatement;
    public final SharedStatement saveManualFactStatement;
    public final SharedStatement passengerRatingStatement;
    public final SharedStatement predictionSyncedStatement;
    public final SharedStatement factSyncedStatement;
    public final SharedStatement factDiagnosticsStatement;

    public OrderHistoryDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new OrderDatabaseInsertionAdapter(database, 0);
        // Each number selects SQL in SharedStatement.createQuery and must match the field's use;
        // for example, 2 is the manual-fact UPDATE whose seven placeholders SaveManualFactTask
        // fills.
        this.deleteByFingerprintStatement = new SharedStatement(database, 0);
        this.deleteAllStatement = new SharedStatement(database, 1);
        this.saveManualFactStatement = new SharedStatement(database, 2);
        this.passengerRatingStatement = new SharedStatement(database, 3);
        this.predictionSyncedStatement = new SharedStatement(database, 4);
        this.factSyncedStatement = new SharedStatement(database, 5);
        this.factDiagnosticsStatement = new SharedStatement(database, 6);
    }

    @Override // app.orders.db.OrderHistoryDao
    public Object upsert(final OrderHistoryRecord record, Continuation<? super Long> continuation) {
        // DaoTask id 1 inserts the record in a transaction and returns its row id as the Long.
        return CoroutinesRoom.execute(this.database, true, new DaoTask(1, this, record), continuation);
    }

    @Override // app.orders.db.OrderHistoryDao
    public Object recent(int limit, Continuation<? super List<OrderHistoryRecord>> continuation) {
        // The second argument is the placeholder count; binding happens here, on the caller's
        // thread, before execution.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM order_history ORDER BY createdAt DESC LIMIT ?", 1);
        query.bindLong(1, limit);
        // A plain read needs no transaction; the cancellation signal lets a cancelled coroutine
        // abort the running query.
        return CoroutinesRoom.execute(this.database, false, DBUtil.createCancellationSignal(), new TripQuery(this, query, 3), continuation);
    }

    @Override // app.orders.db.OrderHistoryDao
    public Object getByFingerprint(String fingerprint, Continuation<? super OrderHistoryRecord> continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM order_history WHERE orderFingerprint = ? LIMIT 1", 1);
        query.bindString(1, fingerprint);
        // TripQuery mode 0 serves this single-record read; modes 1 to 3 serve the list reads and
        // mode 4 serves the flow.
        return CoroutinesRoom.execute(this.database, false, DBUtil.createCancellationSignal(), new TripQuery(this, query, 0), continuation);
    }

    @Override // app.orders.db.OrderHistoryDao
    public Object pendingPredictions(int limit, Continuation<? super List<OrderHistoryRecord>> continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM order_history WHERE predictionSyncedAt = 0 ORDER BY updatedAt ASC LIMIT ?", 1);
        query.bindLong(1, limit);
        return CoroutinesRoom.execute(this.database, false, DBUtil.createCancellationSignal(), new TripQuery(this, query, 1), continuation);
    }

    @Override // app.orders.db.OrderHistoryDao
    public Object pendingFacts(int limit, Continuation<? super List<OrderHistoryRecord>> continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM order_history WHERE factSyncedAt = 0 AND (actualPrice IS NOT NULL OR factCaptureStatus != '') ORDER BY updatedAt ASC LIMIT ?", 1);
        query.bindLong(1, limit);
        return CoroutinesRoom.execute(this.database, false, DBUtil.createCancellationSignal(), new TripQuery(this, query, 2), continuation);
    }

    @Override // app.orders.db.OrderHistoryDao
    public Object markPredictionSynced(final String fingerprint, final long syncedAt, final long expectedUpdatedAt, Continuation<? super Unit> continuation) {
        // The guarded UPDATE returns Unit, so the caller cannot tell whether any row matched.
        return CoroutinesRoom.execute(this.database, true, new MarkPredictionSyncedTask(this, syncedAt, fingerprint, expectedUpdatedAt), continuation);
    }

    @Override // app.orders.db.OrderHistoryDao
    public Object markFactSynced(final String fingerprint, final long syncedAt, final long expectedUpdatedAt, final Integer expectedActualPrice, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new MarkFactSyncedTask(this, syncedAt, fingerprint, expectedUpdatedAt, expectedActualPrice), continuation);
    }

    @Override // app.orders.db.OrderHistoryDao
    public Object saveManualFact(final String fingerprint, final int price, final long now, Continuation<? super Integer> continuation) {
        // The task returns the changed-row count boxed as an Integer.
        return CoroutinesRoom.execute(this.database, true, new SaveManualFactTask(this, price, now, fingerprint), continuation);
    }

    @Override // app.orders.db.OrderHistoryDao
    public Object updateFactDiagnostics(final String fingerprint, final long updatedAt, final String status, final String reason, final String pointB, final String priceSource, final String rawTextsJson, Continuation<? super Integer> continuation) {
        // A row that already has a price yields 0.
        return CoroutinesRoom.execute(this.database, true, new UpdateFactDiagnosticsTask(this, updatedAt, status, reason, pointB, priceSource, rawTextsJson, fingerprint), continuation);
    }

    @Override // app.orders.db.OrderHistoryDao
    public Object updatePassengerRating(final String fingerprint, final double rating, final long now, Continuation<? super Integer> continuation) {
        // Yields 0 when the stored rating already equals rating.
        return CoroutinesRoom.execute(this.database, true, new UpdatePassengerRatingTask(this, rating, now, fingerprint), continuation);
    }

    @Override // app.orders.db.OrderHistoryDao
    public Object deleteRecord(final String fingerprint, Continuation<? super Unit> continuation) {
        // DaoTask id 0 runs the delete-by-fingerprint statement.
        return CoroutinesRoom.execute(this.database, true, new DaoTask(0, this, fingerprint), continuation);
    }

    @Override // app.orders.db.OrderHistoryDao
    public Object clearHistory(Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new ClearHistoryTask(this), continuation);
    }

    @Override // app.orders.db.OrderHistoryDao
    public Flow observeRecent(int limit) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM order_history ORDER BY createdAt DESC LIMIT ?", 1);
        query.bindLong(1, limit);
        // Room re-runs TripQuery mode 4 each time order_history is invalidated and emits the new
        // list; false means each re-run uses no transaction.
        return CoroutinesRoom.createFlow(this.database, false, new String[]{"order_history"}, new TripQuery(this, query, 4));
    }

}
