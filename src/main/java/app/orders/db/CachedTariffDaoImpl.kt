/*
 * Serves a city's cached tariff rows from Room. The two reads bind the city into a pooled query,
 * run it off the calling thread and map the cursor in place. The two writes each pass a task that
 * carries this instance to CoroutinesRoom with the transaction flag set, so a failed insert or
 * delete leaves no partial change.
 */
package app.orders.db

import androidx.room.CoroutinesRoom
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import android.os.CancellationSignal
import app.orderhistory.CachedTariff

/**
 * Room implementation of CachedTariffDao. Writes run through DaoTask (2 inserts the list, 3
 * deletes a city) inside a transaction; reads acquire a RoomSQLiteQuery and release it once the
 * cursor is read.
 */
class CachedTariffDaoImpl(@JvmField val database: RoomDatabase) : CachedTariffDao {
    /**
     * Kind 1 is a non-zero kind, so this adapter builds INSERT OR REPLACE statements for
     * cached_tariffs and binds CachedTariff entities.
     */
    @JvmField val insertAdapter = OrderDatabaseInsertionAdapter(database, 1)
    @JvmField val deleteForCityStatement = SharedStatement(database, 7)

    override suspend fun getTariffsForCity(city: String): List<CachedTariff> =
        read("SELECT * FROM cached_tariffs WHERE city = ?", city) { cursor ->
            val column = { name: String -> cursor.getColumnIndexOrThrow(name) }
            // Sized from cursor.count so the list never has to grow; a city with no rows gives an
            // empty list.
            val rows = ArrayList<CachedTariff>(cursor.count)
            while (cursor.moveToNext()) {
                val price = { name: String -> cursor.getDouble(column(name)) }
                // Indices are looked up by column name, so the table's column order does not
                // matter, and a missing column makes getColumnIndexOrThrow throw. The arguments
                // must follow the CachedTariff constructor's order.
                rows.add(CachedTariff(cursor.getString(column("city")), cursor.getString(column("tariffClass")), cursor.getString(column("displayName")), price("oncePrice"), price("perKm"), price("perMin"), cursor.getInt(column("freeWaitingMin")), price("paidWaitingPerMin"), price("includedMinutes"), price("includedKm"), price("minPrice"), price("petPrice"), price("animalPrice"), price("skisPrice"), price("snowboardPrice"), price("bicyclePrice"), price("childSeatPrice"), price("boosterPrice"), price("cradlePrice"), price("strollerPrice"), price("luggagePrice"), price("extraPassengerPrice"), cursor.getLong(column("updatedAt"))))
            }
            rows
        }

    override suspend fun getLastUpdated(city: String): Long? =
        read("SELECT updatedAt FROM cached_tariffs WHERE city = ? LIMIT 1", city) { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null
        }

    override suspend fun insertAll(tariffs: List<CachedTariff>) {
        CoroutinesRoom.execute(database, true, DaoTask(2, this, tariffs))
    }

    override suspend fun deleteForCity(city: String) {
        CoroutinesRoom.execute(database, true, DaoTask(3, this, city))
    }

    /** Runs sql with city bound to its one parameter; the cursor is closed and the query released after map. */
    private suspend fun <T> read(sql: String, city: String, map: (android.database.Cursor) -> T): T {
        // The argument count of 1 matches the single ? in both SQL strings.
        val query = RoomSQLiteQuery.acquire(sql, 1)
        query.bindString(1, city)
        // The false flag runs the read outside a transaction, and the CancellationSignal lets a
        // cancelled coroutine cancel the query.
        return CoroutinesRoom.execute(database, false, CancellationSignal(), {
            val cursor = database.query(query, null)
            try {
                map(cursor)
            } finally {
                // This runs in finally, so the cursor is closed and the pooled query returned even
                // when map throws.
                cursor.close()
                query.release()
            }
        })
    }
}
