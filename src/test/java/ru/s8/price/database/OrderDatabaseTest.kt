/*
 * Tests OrderDatabase's order and price DAOs directly on a Robolectric file database. It covers
 * upsert by fingerprint, trip facts with accuracy deltas, sync marks that only match unchanged
 * rows, manual facts, diagnostics, ratings, delete and clear, an observed flow, the per-city
 * tariff cache and the 13→15 migration. context, db and dao are getters, so after closeDatabase
 * resets the singleton the next access opens a fresh instance. Each test calls the suspend DAO
 * methods in order inside runBlocking.
 */
package ru.s8.price.database

import android.database.sqlite.SQLiteDatabase
import app.history.ui.updateFactByFingerprint
import app.history.ui.TripFact
import app.orderhistory.CachedTariff
import app.orderhistory.OrderHistoryRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OrderDatabaseTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * This is a getter rather than a stored val, so it never holds an instance that
     * resetOrderDatabase has closed.
     */
    private val db get() = OrderDatabase.getInstance(context)
    private val dao get() = db.orderDao()

    /**
     * updatedAt is fixed at 1000, and routeKey is derived from the fingerprint, so two records
     * built with the same fingerprint compare equal.
     */
    private fun record(fp: String, predicted: Int = 500) =
        OrderHistoryRecord(orderFingerprint = fp, routeKey = "r-$fp", predictedPrice = predicted, updatedAt = 1000L)

    /** Closes the process-wide instance that another test may have left, so each test opens its own file. */
    @Before
    @After
    fun closeDatabase() {
        testsupport.resetOrderDatabase()
    }

    @Test
    fun predictionUpsertReplacesByFingerprintAndReadsBack() = runBlocking {
        // upsert returns the row id, which the expected record needs to compare equal.
        val id = dao.upsert(record("fp1").copy(passengerRating = 4.5, isIntercity = true))
        val stored = dao.getByFingerprint("fp1")!!
        // createdAt and predictedAt are filled when the row is stored, so they are copied from the
        // stored row before comparing.
        assertEquals(record("fp1").copy(id = id, passengerRating = 4.5, isIntercity = true, createdAt = stored.createdAt, predictedAt = stored.predictedAt), stored)
        // A second upsert with the same fingerprint replaces the row instead of adding one.
        dao.upsert(stored.copy(predictedPrice = 600))
        // Only one row exists, now showing 600, so the second upsert replaced the first.
        assertEquals(listOf(600), dao.recent(10).map { it.predictedPrice })
        assertNull(dao.getByFingerprint("other"))
    }

    @Test
    fun tripFactAttachesAndSyncMarksOnlyUnchangedRows() = runBlocking {
        dao.upsert(record("fp1", predicted = 310))
        // An unknown fingerprint returns null and writes nothing.
        assertNull(updateFactByFingerprint(db, "missing", TripFact(300, "Ленина 5"), arrayListOf()))
        // The fact of 300 is set against the prediction of 310; the raw texts are stored as a JSON
        // array.
        val updated = updateFactByFingerprint(db, "fp1", TripFact(300, "Ленина 5", 12.0, "cash"), arrayListOf("Б", "Ленина 5"))!!
        assertEquals(updated, dao.getByFingerprint("fp1"))
        assertEquals(listOf("completed", "saved", "payment_block", "cash", """["Б","Ленина 5"]"""),
            listOf(updated.status, updated.factCaptureStatus, updated.factPriceSource, updated.paymentMethod, updated.factRawTextsJson))
        // The delta is predicted minus actual: 310 − 300 = 10.
        assertEquals(10, updated.accuracyDeltaRub)
        // The percentage is taken against the actual price and rounded to one decimal: 10 / 300 ×
        // 100 = 3.33, which gives 3.3.
        assertEquals(3.3, updated.accuracyDeltaPercent!!, 0.0)

        // A mark with a stale updatedAt or price leaves the row pending; the matching one clears it.
        dao.markPredictionSynced("fp1", 5L, updated.updatedAt - 1)
        // A fact price of null does not match the stored 300, so the fact stays pending, just as
        // the prediction mark with an older updatedAt does.
        dao.markFactSynced("fp1", 5L, updated.updatedAt, null)
        assertEquals(listOf("fp1"), dao.pendingPredictions(50).map { it.orderFingerprint })
        assertEquals(listOf("fp1"), dao.pendingFacts(50).map { it.orderFingerprint })
        dao.markPredictionSynced("fp1", 5L, updated.updatedAt)
        // The mark matches both the current updatedAt and the price of 300, so the fact row is
        // cleared from the pending list.
        dao.markFactSynced("fp1", 6L, updated.updatedAt, 300)
        assertTrue(dao.pendingPredictions(50).isEmpty() && dao.pendingFacts(50).isEmpty())
        // The sync times hold exactly the values passed, 5 and 6.
        assertEquals(5L to 6L, dao.getByFingerprint("fp1")!!.let { it.predictionSyncedAt to it.factSyncedAt })
    }

    @Test
    fun manualFactRatingDeleteAndClear() = runBlocking {
        // fp1 starts with factSyncedAt 9; the manual fact resets it to 0, so the row becomes
        // pending again.
        dao.upsert(record("fp1").copy(factSyncedAt = 9L))
        dao.upsert(record("fp2"))
        // The return value counts the changed rows: 1 for an existing fingerprint and 0 for a
        // missing one.
        assertEquals(1, dao.saveManualFact("fp1", 300, 2000L))
        assertEquals(0, dao.saveManualFact("missing", 300, 2000L))
        val fact = dao.getByFingerprint("fp1")!!
        // The delta is 500 − 300 = 200, the source is manual, the status is completed, and
        // actualAt takes the 2000 that was passed.
        assertEquals(listOf<Any?>(300, 200, "manual", "completed", 0L, 2000L), listOf(fact.actualPrice, fact.accuracyDeltaRub, fact.factPriceSource, fact.status, fact.factSyncedAt, fact.actualAt))
        // 200 / 300 × 100 = 66.67.
        assertEquals(66.67, fact.accuracyDeltaPercent!!, 0.01)
        // Diagnostics only touch rows that still have no price.
        assertEquals(0, dao.updateFactDiagnostics("fp1", 3000L, "skipped", "r", "", "", "[]"))
        assertEquals(1, dao.updateFactDiagnostics("fp2", 3000L, "skipped", "r", "", "", "[]"))
        // An equal rating is not written again.
        assertEquals(1, dao.updatePassengerRating("fp2", 4.0, 4000L))
        // The same 4.0 changes nothing, even with a newer time.
        assertEquals(0, dao.updatePassengerRating("fp2", 4.0, 5000L))

        dao.deleteRecord("fp1")
        assertEquals(listOf("fp2"), dao.recent(10).map { it.orderFingerprint })
        dao.clearHistory()
        assertTrue(dao.recent(10).isEmpty())
    }

    @Test
    fun observedListRunsAgainAfterAWrite() = runBlocking {
        // The channel is unlimited, so the collector never suspends on send.
        val sizes = Channel<Int>(Channel.UNLIMITED)
        val job = launch(Dispatchers.IO) { dao.observeRecent(10).collect { sizes.send(it.size) } }
        // The first emission is the current empty list; the timeout fails the test instead of
        // letting it hang.
        assertEquals(0, withTimeout(5000) { sizes.receive() })
        dao.upsert(record("fp1"))
        // Writing to order_history makes the observed query run again and emit the new size.
        assertEquals(1, withTimeout(5000) { sizes.receive() })
        // runBlocking waits for its children, so the collecting job must be cancelled for the test
        // to return.
        job.cancel()
    }

    @Test
    fun tariffCacheReplacesPerCityAndClass() = runBlocking {
        val tariffs = db.priceDao()
        // Positional arguments: the city Казань, the class used as both class and name, a varying
        // per-km price, and a timestamp last.
        fun tariff(cls: String, perKm: Double, at: Long) = CachedTariff("Казань", cls, cls, 99.0, perKm, 9.0, 3, 8.0, 5.0, 2.0, 150.0, 1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0, 10.0, 11.0, at)
        assertNull(tariffs.getLastUpdated("Казань"))
        tariffs.insertAll(listOf(tariff("econom", 12.0, 100L), tariff("comfort", 15.0, 100L)))
        // Only econom is replaced while comfort is kept, so rows are keyed by city and class.
        tariffs.insertAll(listOf(tariff("econom", 13.0, 200L)))
        // The list is sorted before comparing, because the query's order is not part of the
        // assertion.
        assertEquals(listOf(tariff("comfort", 15.0, 100L), tariff("econom", 13.0, 200L)), tariffs.getTariffsForCity("Казань").sortedBy { it.tariffClass })
        assertTrue(tariffs.getTariffsForCity("Москва").isEmpty())
        tariffs.deleteForCity("Казань")
        // Deleting every row of the city makes getLastUpdated null again.
        assertNull(tariffs.getLastUpdated("Казань"))
    }

    @Test
    fun version13DatabaseMigratesTo15KeepingRows() = runBlocking {
        // The row is written at the current schema before the file is downgraded.
        dao.upsert(record("old"))
        // Closing first lets the raw connection alter the file while no Room instance holds it
        // open.
        closeDatabase()
        // Take the version 15 file back to what steps 13→14 and 14→15 add.
        SQLiteDatabase.openDatabase(context.getDatabasePath("order_database").path, null, 0).use { raw ->
            listOf("passengerRating", "formulaPrice", "priceSource", "pricingTraceJson")
                .forEach { raw.execSQL("ALTER TABLE order_history DROP COLUMN $it") }
            // Setting user_version to 13 makes the next Room open run 13→14 and then 14→15.
            raw.version = 13
        }
        // The dao getter reopens the singleton, which migrates the file before the read.
        val migrated = dao.getByFingerprint("old")!!
        // The kept price is still 500; the restored columns come back as 0.0, "", "{}" and a null
        // rating.
        assertEquals(listOf<Any?>(500, 0.0, "", "{}", null), listOf(migrated.predictedPrice, migrated.formulaPrice, migrated.priceSource, migrated.pricingTraceJson, migrated.passengerRating))
    }
}
