/*
 * Turns one location callback into a suspended result: the first fix resumes the waiting
 * continuation with that fix, a disabled provider resumes it with null, and in both cases the
 * listener unregisters itself.
 */
package app.pricing

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class OneShotLocationListener(
    private val locationManager: LocationManager,
    private val continuation: CancellableContinuation<Location?>
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        locationManager.removeUpdates(this)
        // Skips resuming a continuation that was cancelled or already resumed.
        if (continuation.isActive) {
            continuation.resume(location)
        }
    }

    override fun onProviderDisabled(provider: String) {
        locationManager.removeUpdates(this)
        if (continuation.isActive) {
            continuation.resume(null)
        }
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }
}
