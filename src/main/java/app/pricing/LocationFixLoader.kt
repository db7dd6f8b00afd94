package app.pricing

import android.location.Location
import android.location.LocationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Waits for one fresh fix from the network provider (BackgroundTask kind 0); null without location
 * permission or when the provider is switched off while waiting. Cancelling (the caller's timeout)
 * stops the updates.
 */
class LocationFixLoader(
    private val locationManager: LocationManager,
) : suspend (CoroutineScope) -> Location? {

    override suspend fun invoke(scope: CoroutineScope): Location? = suspendCancellableCoroutine { continuation ->
        val listener = OneShotLocationListener(locationManager, continuation)
        continuation.invokeOnCancellation(StopLocationUpdates(locationManager, listener)::invoke)
        BackgroundTask(continuation, locationManager, listener, 0).run()
    }
}
