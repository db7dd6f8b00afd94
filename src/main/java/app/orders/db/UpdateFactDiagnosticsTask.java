/*
 * Stores fact-capture details for one order (status, reason, factPointB, price source and
 * rawTextsJson) through OrderHistoryDaoImpl's shared UPDATE, inside a transaction, and returns how
 * many rows changed. The UPDATE touches only rows whose actualPrice is NULL, and it resets
 * factSyncedAt to 0.
 */
package app.orders.db;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

public final class UpdateFactDiagnosticsTask implements Callable {
    public final OrderHistoryDaoImpl owner;
    public final long updatedAt;
    public final String status;
    public final String reason;
    public final String pointB;
    public final String priceSource;
    public final String rawTextsJson;
    public final String fingerprint;

    /**
     * fingerprint comes last here and is bound last, matching the WHERE clause's placeholder 7.
     */
    public UpdateFactDiagnosticsTask(OrderHistoryDaoImpl owner, long updatedAt, String status, String reason, String pointB, String priceSource, String rawTextsJson, String fingerprint) {
        this.owner = owner;
        this.updatedAt = updatedAt;
        this.status = status;
        this.reason = reason;
        this.pointB = pointB;
        this.priceSource = priceSource;
        this.rawTextsJson = rawTextsJson;
        this.fingerprint = fingerprint;
    }

    @Override
    public final Object call() {
        OrderHistoryDaoImpl owner = this.owner;
        RoomDatabase roomDatabase = owner.database;
        SharedSQLiteStatement sharedSQLiteStatement = owner.factDiagnosticsStatement;
        SupportSQLiteStatement statement = sharedSQLiteStatement.acquire();
        statement.bindLong(1, this.updatedAt);
        // With factSyncedAt reset to 0, a non-empty status puts the row into pendingFacts even
        // though it has no price.
        statement.bindString(2, this.status);
        statement.bindString(3, this.reason);
        statement.bindString(4, this.pointB);
        statement.bindString(5, this.priceSource);
        statement.bindString(6, this.rawTextsJson);
        statement.bindString(7, this.fingerprint);
        try {
            roomDatabase.beginTransaction();
            try {
                // Yields 0 when the fingerprint is unknown or a price is already saved. Example:
                // after saveManualFact sets price 800, a later diagnostics write changes nothing
                // and returns 0.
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
