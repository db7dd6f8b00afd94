/*
 * Declares the Room database that stores cached tariffs and order history records, and hands out
 * one shared instance per process. getInstance builds it lazily under a lock, registers the chain
 * of VersionMigration steps and turns on cross-process invalidation. Any upgrade that cannot be
 * walked through the registered steps falls back to dropping and recreating the tables. Callers
 * reach the stored data through priceDao and orderDao.
 */
package ru.s8.price.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.orderhistory.CachedTariff
import app.orderhistory.OrderHistoryRecord
import app.orders.db.CachedTariffDao
import app.orders.db.OrderHistoryDao
import app.orders.db.VersionMigration

@Database(
    entities = [CachedTariff::class, OrderHistoryRecord::class],
    version = 15,
    exportSchema = false
)
abstract class OrderDatabase : RoomDatabase() {
    abstract fun priceDao(): CachedTariffDao
    abstract fun orderDao(): OrderHistoryDao

    companion object {
        /**
         * Volatile so a thread that skips the lock still sees an instance fully published by
         * another thread.
         */
        @Volatile private var INSTANCE: OrderDatabase? = null

        private val MIGRATION_1_2 = VersionMigration(1, 2, 5)

        private val MIGRATION_2_3 = VersionMigration(2, 3, 6)

        private val MIGRATION_4_5 = VersionMigration(4, 5, 7)

        private val MIGRATION_5_6 = VersionMigration(5, 6, 8)

        private val MIGRATION_6_7 = VersionMigration(6, 7, 9)

        private val MIGRATION_7_8 = VersionMigration(7, 8, 10)

        private val MIGRATION_8_9 = VersionMigration(8, 9, 11)

        private val MIGRATION_9_10 = VersionMigration(9, 10, 12)

        /**
         * No migration starts at version 3. A database left at version 3 has no path here, so the
         * destructive fallback below recreates it empty.
         */
        private val MIGRATION_10_11 = VersionMigration(10, 11, 0)

        private val MIGRATION_11_12 = VersionMigration(11, 12, 1)

        private val MIGRATION_12_13 = VersionMigration(12, 13, 2)

        private val MIGRATION_13_14 = VersionMigration(13, 14, 3)

        private val MIGRATION_14_15 = VersionMigration(14, 15, 4)

        fun getInstance(context: Context): OrderDatabase {
            return INSTANCE ?: synchronized(this) {
                // Re-checked inside the lock: a thread that waited while another built the
                // database returns that instance instead of building a second one.
                INSTANCE?.let { return it }
                // Uses the application context so the singleton does not keep the calling Activity
                // alive.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    OrderDatabase::class.java,
                    "order_database"
                )
                .addMigrations(
                    MIGRATION_1_2, MIGRATION_2_3, MIGRATION_4_5, MIGRATION_5_6, 
                    MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10,
                    MIGRATION_10_11, MIGRATION_11_12, MIGRATION_12_13, MIGRATION_13_14,
                    MIGRATION_14_15
                )
                .enableMultiInstanceInvalidation()
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
