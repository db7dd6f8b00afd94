/*
 * Records the actual outcome of a finished trip against the local prediction for the session's
 * order, then syncs pending records. If no local prediction exists, it reports the trip fact
 * through reportTripFact and stops. The finally block resets tripFactSaving on every path.
 */
package ru.landador.service

import android.util.Log
import app.history.ui.PredictionRepository
import app.history.ui.TripFact
import app.pricing.FileLogger

internal suspend fun YandexProAccessibilityService.saveTripFact(
    session: YandexProAccessibilityService.ActiveHistoryTrip,
    trip: TripFact,
    passengers: ArrayList<String>,
    screenId: String
) {
    try {
        val localRecord = PredictionRepository.saveFact(this, session.orderFingerprint, trip, passengers)
        if (localRecord == null) {
            reportTripFact(session, "local_prediction_missing", trip.pointB, "payment_block", passengers)
            return
        }
        // The screen id is recorded only after the fact was saved locally.
        lastFactScreenId = screenId
        FileLogger.debug("YaProAccessibility", "Trip fact captured: fp=${session.orderFingerprint.hashCode()} actual=${trip.actualPrice} predicted=${localRecord.predictedPrice} pointB='${trip.pointB}'")
        // The session is cleared only if it still belongs to this order, so a newer session
        // started in the meantime is left intact.
        if (sessionState?.orderFingerprint == session.orderFingerprint) {
            sessionState = null
        }
        // Syncing runs after the local save, so the new fact is among the pending records.
        PredictionRepository.syncPending(this)
    } catch (e: Exception) {
        Log.w("OrderHistoryRepo", "save fact failed: ${e.message}", e)
    } finally {
        tripFactSaving.set(false)
    }
}
