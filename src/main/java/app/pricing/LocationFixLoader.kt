package app.pricing

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Waits for one fresh fix from GPS, or from the network when GPS is off; null when neither provider
 * is on or the provider is switched off while waiting. Cancelling (the caller's timeout) stops the
 * updates.
 */
class LocationFixLoader(
    private val locationManager: LocationManager,
) : suspend (CoroutineScope) -> Location? {

    override suspend fun invoke(scope: CoroutineScope): Location? = suspendCancellableCoroutine { continuation ->
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { locationManager.isProviderEnabled(it) }
        if (provider == null) {
            continuation.resumeWith(Result.success(null))
            return@suspendCancellableCoroutine
        }
        val listener = OneShotLocationListener(locationManager, continuation)
        continuation.invokeOnCancellation(StopLocationUpdates(locationManager, listener)::invoke)
        try {
            locationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
        } catch (e: SecurityException) {
            continuation.resumeWith(Result.success(null))
        }
    }
}
