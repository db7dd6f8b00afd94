/*
 * Passes every location update straight to the controller's onLocation filter.
 */
package app.location

import android.location.Location
import android.location.LocationListener

class LocationForwarder internal constructor(
  private val owner: HomeLocationController,
) : LocationListener {

  override fun onLocationChanged(location: Location) {
    owner.onLocation(location)
  }
}
