package app.orders.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * One step of OrderDatabase's migration chain, selected by kind: 0 to 4 are 10→11 to 14→15, and
 * 5 to 12 are 1→2, 2→3 and 4→5 to 9→10.
 *
 * Only the version 15 schema is in the code, so only what it shows is written: passengerRating,
 * the last column and nullable, came with 14→15; formulaPrice, priceSource and pricingTraceJson
 * still carry the DEFAULT clauses that adding a NOT NULL column needs, and are taken as 13→14.
 * The SQL of the older steps is not known; they change nothing, and Room's schema check after
 * the chain reports what differs.
 */
class VersionMigration(startVersion: Int, endVersion: Int, private val kind: Int) : Migration(startVersion, endVersion) {
    override fun migrate(db: SupportSQLiteDatabase) {
        when (kind) {
            3 -> listOf("`formulaPrice` REAL NOT NULL DEFAULT 0", "`priceSource` TEXT NOT NULL DEFAULT ''", "`pricingTraceJson` TEXT NOT NULL DEFAULT '{}'")
                .forEach { db.execSQL("ALTER TABLE `order_history` ADD COLUMN $it") }
            4 -> db.execSQL("ALTER TABLE `order_history` ADD COLUMN `passengerRating` REAL")
        }
    }
}
