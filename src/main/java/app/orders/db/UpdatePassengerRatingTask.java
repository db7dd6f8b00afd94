/*
 * Writes a passenger rating for one fingerprint through OrderHistoryDaoImpl's shared UPDATE,
 * refreshing updatedAt only when the rating actually changes, and returns the changed-row count
 * from a committed transaction.
 */
package app.orders.db;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

public final class UpdatePassengerRatingTask implements Callable {
    public final OrderHistoryDaoImpl owner;
    public final double rating;
    public final long now;
    public final String fingerprint;

    public UpdatePassengerRatingTask(OrderHistoryDaoImpl owner, double rating, long now, String fingerprint) {
        this.owner = owner;
        this.rating = rating;
        this.now = now;
        this.fingerprint = fingerprint;
    }

    @Override
    public final Object call() {
        OrderHistoryDaoImpl owner = this.owner;
        RoomDatabase roomDatabase = owner.database;
        SharedSQLiteStatement sharedSQLiteStatement = owner.passengerRatingStatement;
        SupportSQLiteStatement statement = sharedSQLiteStatement.acquire();
        double rating = this.rating;
        // rating fills placeholder 1 as the new value and placeholder 4 for the != guard. Example:
        // stored 4.8 with rating 4.8 gives 0 rows and leaves updatedAt unchanged, while stored
        // NULL or 4.5 gives one changed row.
        statement.bindDouble(1, rating);
        statement.bindLong(2, this.now);
        statement.bindString(3, this.fingerprint);
        statement.bindDouble(4, rating);
        try {
            roomDatabase.beginTransaction();
            try {
                // Doubles are compared exactly, so values that differ only in their last bit count
                // as a change.
                Integer updatedRows = Integer.valueOf(statement.executeUpdateDelete());
                roomDatabase.setTransactionSuccessful();
                return updatedRows;
            } finally {
                roomDatabase.endTransaction();
            }
        } finally {
            sharedSQLiteStatement.release(statement);
        }
    }
}
