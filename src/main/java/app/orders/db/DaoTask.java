/*
 * Bundles several small Room operations into one Callable, picked by taskId. Ids 0 and 1 act on an
 * OrderHistoryDaoImpl: 0 deletes by fingerprint and 1 inserts a record. Ids 2 and 3 act on a
 * CachedTariffDaoImpl: 2 inserts a tariff list and 3 deletes a city's rows. Any other id reads one
 * nullable long through a PreferenceDaoImpl's database. owner and argument are untyped, so each
 * case casts them, and a mismatched pair fails with ClassCastException only when call runs. For id
 * 4, the query held in argument is also returned to Room's pool when the task is finalized.
 */
package app.orders.db;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import app.orderhistory.OrderHistoryRecord;
import app.work.PreferenceDaoImpl;

import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;

// Runs one of several database operations, selected by taskId.
public final class DaoTask implements Callable {
    public final int taskId;
    public final Object owner;
    public final Object argument;

    public DaoTask(int taskId, Object owner, Object argument) {
        this.taskId = taskId;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final Object call() {
        // Every case returns from inside its try block, so no case falls through to the next.
        switch (this.taskId) {
            case 0: {
                OrderHistoryDaoImpl owner = (OrderHistoryDaoImpl) this.owner;
                RoomDatabase roomDatabase = owner.database;
                SharedSQLiteStatement sharedSQLiteStatement = owner.deleteByFingerprintStatement;
                SupportSQLiteStatement statement = sharedSQLiteStatement.acquire();
                // The fingerprint is bound before the transaction begins and fills the only
                // placeholder of the delete-by-fingerprint SQL.
                statement.bindString(1, (String) this.argument);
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
            case 1: {
                OrderHistoryDaoImpl owner = (OrderHistoryDaoImpl) this.owner;
                RoomDatabase roomDatabase = owner.database;
                roomDatabase.beginTransaction();
                try {
                    // The adapter's id becomes the upsert's Long result; the insert comes before
                    // setTransactionSuccessful, so an insert that throws is rolled back by
                    // endTransaction.
                    Long rowId = owner.insertAdapter.insertAndReturnId((OrderHistoryRecord) this.argument);
                    roomDatabase.setTransactionSuccessful();
                    return rowId;
                } finally {
                    roomDatabase.endTransaction();
                }
            }
            case 2: {
                CachedTariffDaoImpl cachedTariffDaoImpl = (CachedTariffDaoImpl) this.owner;
                RoomDatabase roomDatabase = cachedTariffDaoImpl.database;
                roomDatabase.beginTransaction();
                try {
                    // The whole list goes in one transaction, so a failure partway through rolls
                    // back every tariff in it.
                    cachedTariffDaoImpl.insertAdapter.insert((List) this.argument);
                    roomDatabase.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    roomDatabase.endTransaction();
                }
            }
            case 3: {
                CachedTariffDaoImpl cachedTariffDaoImpl = (CachedTariffDaoImpl) this.owner;
                RoomDatabase roomDatabase = cachedTariffDaoImpl.database;
                SharedSQLiteStatement sharedSQLiteStatement = cachedTariffDaoImpl.deleteForCityStatement;
                SupportSQLiteStatement statement = sharedSQLiteStatement.acquire();
                // The city fills the single placeholder; a city with no rows deletes nothing and
                // still returns Unit.
                statement.bindString(1, (String) this.argument);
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
            // Reached for every id other than 0 to 3, negative ids included.
            default: {
                // Reads a single nullable long from the first column of the first row.
                RoomDatabase roomDatabase = ((PreferenceDaoImpl) this.owner).database;
                RoomSQLiteQuery roomSQLiteQuery = (RoomSQLiteQuery) this.argument;
                Long value = null;
                // Passing false means the cursor is read directly without copying, and the null
                // signal means this read cannot be cancelled midway.
                Cursor cursor = DBUtil.query(roomDatabase, roomSQLiteQuery, false, null);
                try {
                    // Example: a first row holding 42 yields 42L; an empty result, or NULL in that
                    // column, leaves value as null.
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        value = Long.valueOf(cursor.getLong(0));
                    }
                    return value;
                } finally {
                    // Closed even if reading the column throws.
                    cursor.close();
                }
            }
        }
    }

    @Override
    public final void finalize() throws Throwable {
        switch (this.taskId) {
            case 4:
                ((RoomSQLiteQuery) this.argument).release();
                return;
            default:
                // Every other id keeps Object's finalization.
                super.finalize();
                return;
        }
    }
}
