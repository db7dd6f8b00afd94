/*
 * Empties order_history as the Callable behind OrderHistoryDaoImpl.clearHistory: it borrows the
 * owner's shared delete-all statement, runs it inside a transaction and returns Kotlin's Unit as
 * the suspend result.
 */
package app.orders.db;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class ClearHistoryTask implements Callable {
    public final OrderHistoryDaoImpl owner;

    public ClearHistoryTask(OrderHistoryDaoImpl owner) {
        this.owner = owner;
    }

    @Override
    public final Object call() {
        OrderHistoryDaoImpl owner = this.owner;
        RoomDatabase roomDatabase = owner.database;
        SharedSQLiteStatement sharedSQLiteStatement = owner.deleteAllStatement;
        // Acquire sits outside both try blocks, so release only runs for a statement that was
        // actually obtained, and it still runs if beginTransaction throws.
        SupportSQLiteStatement statement = sharedSQLiteStatement.acquire();
        try {
            roomDatabase.beginTransaction();
            try {
                statement.executeUpdateDelete();
                // Without this mark, endTransaction rolls the delete back.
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
