/*
 * Waits for the prediction's job to finish, then stores the passenger rating it produced against
 * the order fingerprint in the order database, skipping blank fingerprints and ratings outside
 * 1.0..5.0.
 */
package ru.landador.service

import android.util.Log
import ru.s8.price.database.OrderDatabase
import java.util.concurrent.CancellationException

internal suspend fun YandexProAccessibilityService.savePassengerRating(
    prediction: YandexProAccessibilityService.HistoryPredictionWrite
) {
    try {
        prediction.job.await()
        val fingerprint = prediction.orderFingerprint
        val rating = prediction.rating.get()
        if (!fingerprint.isBlank()) {
            // A null, NaN or out-of-range rating, such as 0.0 or 5.5, returns without writing
            // anything.
            val safeRating = rating?.takeIf { it.isFinite() && it in 1.0..5.0 } ?: return
            OrderDatabase.getInstance(this).orderDao()
                .updatePassengerRating(fingerprint, safeRating, System.currentTimeMillis())
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so coroutine cancellation propagates; only other failures are
        // logged.
        throw e
    } catch (e: Exception) {
        Log.w("OrderHistoryRepo", "save passenger rating failed", e)
    }
}
