package app.orders.db;

import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import app.orderhistory.CachedTariff;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface CachedTariffDao {
    @Query("SELECT * FROM cached_tariffs WHERE city = :city")
    Object getTariffsForCity(String city, Continuation<? super List<CachedTariff>> continuation);

    /**
     * Returns null when the city has no cached rows.
     */
    @Query("SELECT updatedAt FROM cached_tariffs WHERE city = :city LIMIT 1")
    Object getLastUpdated(String city, Continuation<? super Long> continuation);

    /**
     * Conflicting rows are replaced, and the whole list is written in one transaction.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Object insertAll(List<CachedTariff> tariffs, Continuation<? super Unit> continuation);

    @Query("DELETE FROM cached_tariffs WHERE city = :city")
    Object deleteForCity(String city, Continuation<? super Unit> continuation);
}
