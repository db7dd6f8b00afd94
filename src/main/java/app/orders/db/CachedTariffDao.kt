/*
 * Declares Room's suspend access to cached_tariffs, keyed by city: read a city's rows, read one
 * row's updatedAt, insert a list with replacement on conflict, and delete a city's rows.
 */
package app.orders.db

import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import app.orderhistory.CachedTariff

interface CachedTariffDao {
    @Query("SELECT * FROM cached_tariffs WHERE city = :city")
    suspend fun getTariffsForCity(city: String): List<CachedTariff>

    /**
     * Yields null when the city has no rows; with no ORDER BY, SQLite chooses which row's value is
     * returned.
     */
    @Query("SELECT updatedAt FROM cached_tariffs WHERE city = :city LIMIT 1")
    suspend fun getLastUpdated(city: String): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(tariffs: List<CachedTariff>)

    @Query("DELETE FROM cached_tariffs WHERE city = :city")
    suspend fun deleteForCity(city: String)
}
