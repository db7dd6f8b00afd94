/*
 * Runs PredictionRepository against the app's OrderDatabase under Robolectric. upsertPrediction
 * stores a prediction keyed by order fingerprint, and saveFact attaches the trip's actual price to
 * an existing row. syncPending uploads pending predictions and facts to a local BackendStandIn
 * server. The database is reset after each test so that rows do not carry over.
 */
package app.history.ui

import android.content.Context
import app.orderhistory.OrderHistoryRecord
import app.webview.ApiTarget
import backend.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.s8.price.database.OrderDatabase

/**
 * The history repository over the app's own database file; its sync goes to the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class PredictionRepositoryTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each access asks getInstance for the DAO rather than holding one from before a
     * reset.
     */
    private val dao get() = OrderDatabase.getInstance(ctx).orderDao()

    private fun input(fp: String, rating: Double? = null) = PredictionInput(
        orderFingerprint = fp, routeKey = "a|b", pointA = "Ленина 1", pointB = "Мира 5", waypoint = "", tariffClass = "econom",
        city = "Казань", routeSource = "server", predictedPrice = 499.6, predictedDistanceKm = 7.5, predictedDurationMin = 14.0,
        screenBonus = 0, surgeMultiplier = 1.2, kCurveMultiplier = 1.0, isIntercity = false, billingIntercity = false,
        pickupDistanceKm = 1.1, pickupDurationMin = 3, extras = listOf("child_seat"), rawTexts = listOf("500 ₽"), passengerRating = rating,
    )

    @After
    fun closeDatabase() {
        testsupport.resetOrderDatabase()
    }

    @Test
    fun predictionIsStoredAndARepeatKeepsTheFact() = runBlocking {
        PredictionRepository.upsertPrediction(ctx, input("fp1", rating = 4.8))
        val first = dao.getByFingerprint("fp1")!!
        // The predicted 499.6 is stored rounded as 500, and the extras list is stored as a JSON
        // array string.
        assertEquals(listOf<Any?>(500, "predicted", """["child_seat"]""", "2.2.5", 4.8), listOf(first.predictedPrice, first.status, first.extrasJson, first.appVersionName, first.passengerRating))
        dao.saveManualFact("fp1", 450, 2000L)
        // Marking the row synced gives it a sync time, so the repeat below can be seen to clear it
        // back to 0.
        dao.markPredictionSynced("fp1", 3000L, 2000L)

        // A repeat keeps id, status and fact, sends the prediction again, and an out-of-range rating keeps the stored one.
        PredictionRepository.upsertPrediction(ctx, input("fp1", rating = 7.0))
        val again = dao.getByFingerprint("fp1")!!
        // Status completed comes from the saved manual fact, and the id is unchanged, so the
        // repeat updated the same row instead of inserting one.
        assertEquals(listOf<Any?>(first.id, "completed", 450, 0L, 4.8), listOf(again.id, again.status, again.actualPrice, again.predictionSyncedAt, again.passengerRating))
    }

    @Test
    fun tripFactAttachesOnlyToAStoredPrediction() = runBlocking {
        // A blank fingerprint and a fingerprint with no stored prediction both make saveFact
        // return null.
        assertNull(PredictionRepository.saveFact(ctx, "", TripFact(300, "Мира 5"), arrayListOf()))
        assertNull(PredictionRepository.saveFact(ctx, "fp1", TripFact(300, "Мира 5"), arrayListOf()))
        PredictionRepository.upsertPrediction(ctx, input("fp1"))
        val fact = PredictionRepository.saveFact(ctx, "fp1", TripFact(450, "Мира 5", paymentMethod = "card"), arrayListOf("450 ₽"))!!
        // The returned record equals the stored row, so saveFact returns what it wrote.
        assertEquals(fact, dao.getByFingerprint("fp1"))
        // accuracyDeltaRub is 500 predicted − 450 actual = 50.
        assertEquals(listOf<Any?>(450, 50, "Мира 5", "card"), listOf(fact.actualPrice, fact.accuracyDeltaRub, fact.factPointB, fact.paymentMethod))
    }

    @Test
    fun syncSendsFiftyOfEachAndMarksThemSynced() = runBlocking {
        BackendStandIn().start().use { server ->
            ApiTarget.server = server.url
            try {
                testsupport.signIn("code-1")
                (1..55).forEach { dao.upsert(OrderHistoryRecord(orderFingerprint = "fp$it", routeKey = "a|b", updatedAt = it.toLong(), actualPrice = 400)) }
                PredictionRepository.syncPending(ctx)
                // The 100 uploads are one batch of 50 predictions plus one of 50 facts, which
                // leaves 5 of each pending.
                assertEquals(100, server.uploads.get())
                assertEquals(50, server.orders.size)
                assertEquals(5 to 5, dao.pendingPredictions(100).size to dao.pendingFacts(100).size)
            } finally {
                // ApiTarget.server is static, so it is cleared even when an assertion fails.
                ApiTarget.server = null
            }
        }
    }
}
