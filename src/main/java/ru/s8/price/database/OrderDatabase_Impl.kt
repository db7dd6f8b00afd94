package ru.s8.price.database

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenHelper
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import app.orders.db.CachedTariffDao
import app.orders.db.CachedTariffDaoImpl
import app.orders.db.OrderDatabaseOpenHelperDelegate
import app.orders.db.OrderHistoryDao
import app.orders.db.OrderHistoryDaoImpl

/**
 * The OrderDatabase that Room's builder instantiates: its open helper runs
 * OrderDatabaseOpenHelperDelegate and checks the identity hash that the delegate writes, and each
 * DAO is made once, on first use.
 */
class OrderDatabase_Impl : OrderDatabase() {
    private val priceDao by lazy { CachedTariffDaoImpl(this) }
    private val orderDao by lazy { OrderHistoryDaoImpl(this) }

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        val callback = RoomOpenHelper(config, OrderDatabaseOpenHelperDelegate(this), IDENTITY_HASH)
        return config.sqliteOpenHelperFactory.create(
            SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(callback).build()
        )
    }

    override fun createInvalidationTracker() = InvalidationTracker(this, "cached_tariffs", "order_history")

    /** Empties both tables in one transaction, then checkpoints and, outside a transaction, vacuums. */
    override fun clearAllTables() {
        assertNotMainThread()
        val db = openHelper.writableDatabase
        try {
            beginTransaction()
            db.execSQL("DELETE FROM `cached_tariffs`")
            db.execSQL("DELETE FROM `order_history`")
            setTransactionSuccessful()
        } finally {
            endTransaction()
            db.query("PRAGMA wal_checkpoint(FULL)").close()
            if (!db.inTransaction()) db.execSQL("VACUUM")
        }
    }

    /** Public so that the delegate, in another package, can start the tracker on open. */
    public override fun internalInitInvalidationTracker(db: SupportSQLiteDatabase) = super.internalInitInvalidationTracker(db)

    override fun priceDao(): CachedTariffDao = priceDao

    override fun orderDao(): OrderHistoryDao = orderDao

    companion object {
        private const val IDENTITY_HASH = "1ef92caa833446d9be6d5d267c8a5d16"

        @JvmStatic fun getCallbacksForDrop(db: OrderDatabase_Impl): List<RoomDatabase.Callback>? = db.mCallbacks

        @JvmStatic fun getCallbacksForCreate(db: OrderDatabase_Impl): List<RoomDatabase.Callback>? = db.mCallbacks

        @JvmStatic fun getCallbacksForOpen(db: OrderDatabase_Impl): List<RoomDatabase.Callback>? = db.mCallbacks

        @JvmStatic fun setDatabase(db: OrderDatabase_Impl, database: SupportSQLiteDatabase) {
            db.mDatabase = database
        }
    }
}
