/*
 * Sets predictionSyncedAt for one fingerprint through OrderHistoryDaoImpl's shared UPDATE. The
 * updatedAt guard means the mark lands only if the row has not been rewritten since it was read.
 * The method returns Unit from a committed transaction.
 */
package app.orders.db;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class MarkPredictionSyncedTask implements Callable {
    public final OrderHistoryDaoImpl owner;
    public final long syncedAt;
    public final String fingerprint;
    public final long expectedUpdatedAt;

    /**
     * syncedAt precedes fingerprint here, while the DAO method lists fingerprint first.
     */
    public MarkPredictionSyncedTask(OrderHistoryDaoImpl owner, long syncedAt, String fingerprint, long expectedUpdatedAt) {
        this.owner = owner;
        this.syncedAt = syncedAt;
        this.fingerprint = fingerprint;
        this.expectedUpdatedAt = expectedUpdatedAt;
    }

    @Override
    public final Object call() {
        OrderHistoryDaoImpl owner = this.owner;
        RoomDatabase roomDatabase = owner.database;
        SharedSQLiteStatement sharedSQLiteStatement = owner.predictionSyncedStatement;
        SupportSQLiteStatement statement = sharedSQLiteStatement.acquire();
        statement.bindLong(1, this.syncedAt);
        statement.bindString(2, this.fingerprint);
        // Example: expectedUpdatedAt 500 against a row now at 650 updates no rows, so
        // predictionSyncedAt keeps its previous value.
        statement.bindLong(3, this.expectedUpdatedAt);
        try {
            roomDatabase.beginTransaction();
            try {
                statement.executeUpdateDelete();
                roomDatabase.setTransactionSuccessful();
                return Unit.INSTANCE;
            } finally {
                roomDatabase.endTransaction();
            }
        } finally {
            sharedSQLiteStatement.release(statement);
        }
    }
}
