/*
 * Stamps factSyncedAt on one record only if the row still has the updatedAt and actualPrice the
 * caller read. It runs OrderHistoryDaoImpl's shared fact-synced UPDATE inside a transaction and
 * returns Unit. If either value changed in between, the UPDATE matches no row and the record stays
 * in pendingFacts.
 */
package app.orders.db;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class MarkFactSyncedTask implements Callable {
    public final OrderHistoryDaoImpl owner;
    public final long syncedAt;
    public final String fingerprint;
    public final long expectedUpdatedAt;
    public final Integer expectedActualPrice;

    /**
     * syncedAt comes before fingerprint here, whereas the DAO method takes fingerprint first.
     */
    public MarkFactSyncedTask(OrderHistoryDaoImpl owner, long syncedAt, String fingerprint, long expectedUpdatedAt, Integer expectedActualPrice) {
        this.owner = owner;
        this.syncedAt = syncedAt;
        this.fingerprint = fingerprint;
        this.expectedUpdatedAt = expectedUpdatedAt;
        this.expectedActualPrice = expectedActualPrice;
    }

    @Override
    public final Object call() {
        OrderHistoryDaoImpl owner = this.owner;
        RoomDatabase roomDatabase = owner.database;
        SharedSQLiteStatement sharedSQLiteStatement = owner.factSyncedStatement;
        SupportSQLiteStatement statement = sharedSQLiteStatement.acquire();
        statement.bindLong(1, this.syncedAt);
        statement.bindString(2, this.fingerprint);
        statement.bindLong(3, this.expectedUpdatedAt);
        Integer expectedActualPrice = this.expectedActualPrice;
        // The SQL tests actualPrice IS ?, and a bound NULL matches rows with no price, which = ?
        // never does. Example: expected null matches a price-less row, while expected 900 matches
        // only a row priced 900.
        if (expectedActualPrice == null) {
            statement.bindNull(4);
        } else {
            // The Integer is widened and bound as a long.
            statement.bindLong(4, expectedActualPrice.intValue());
        }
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
