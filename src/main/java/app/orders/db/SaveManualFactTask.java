/*
 * Records a price entered by hand for one fingerprint. It fills the seven placeholders of
 * OrderHistoryDaoImpl's shared manual-fact UPDATE, runs it in a transaction and returns the number
 * of rows changed. The same UPDATE marks the order completed, computes the accuracy deltas and
 * resets factSyncedAt to 0, which queues the fact for upload again.
 */
package app.orders.db;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

public final class SaveManualFactTask implements Callable {
    public final OrderHistoryDaoImpl owner;
    public final int price;
    public final long now;
    public final String fingerprint;

    public SaveManualFactTask(OrderHistoryDaoImpl owner, int price, long now, String fingerprint) {
        this.owner = owner;
        this.price = price;
        this.now = now;
        this.fingerprint = fingerprint;
    }

    @Override
    public final Object call() {
        OrderHistoryDaoImpl owner = this.owner;
        RoomDatabase roomDatabase = owner.database;
        SharedSQLiteStatement sharedSQLiteStatement = owner.saveManualFactStatement;
        SupportSQLiteStatement statement = sharedSQLiteStatement.acquire();
        int price = this.price;
        // price fills placeholders 1, 4, 5 and 6, and now fills 2 and 3. Example: predictedPrice
        // 1000 with price 800 gives accuracyDeltaRub 200 and accuracyDeltaPercent 100.0 × 200 /
        // 800 = 25.0; a price of 0 makes SQLite's division yield NULL.
        statement.bindLong(1, price);
        long now = this.now;
        statement.bindLong(2, now);
        statement.bindLong(3, now);
        statement.bindLong(4, price);
        statement.bindLong(5, price);
        statement.bindLong(6, price);
        statement.bindString(7, this.fingerprint);
        try {
            roomDatabase.beginTransaction();
            try {
                // 0 means no row had this fingerprint.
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
