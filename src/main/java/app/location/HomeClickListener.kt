package app.location

import android.view.View
import org.maplibre.android.camera.CameraUpdateFactory

/**
 * The home map's controls; kind picks the action: 0 the status text (asks for location permission
 * when it is missing), 1 back to the current position, following it again, 2 zoom in, 3 zoom out.
 */
class HomeClickListener internal constructor(
  private val owner: HomeLocationController,
  private val kind: Int,
) : View.OnClickListener {

  override fun onClick(view: View?) {
    when (kind) {
      0 -> if (!owner.hasLocationPermission()) owner.requestLocationPermission()
      1 -> {
        if (!owner.hasLocationPermission()) {
          owner.requestLocationPermission()
          return
        }
        owner.followCamera = true
        // Without a position yet, following starts with the next usable fix.
        val position = owner.lastPosition ?: return
        owner.map?.easeCamera(CameraUpdateFactory.newLatLng(position))
      }
      2 -> owner.map?.easeCamera(CameraUpdateFactory.zoomIn())
      else -> owner.map?.easeCamera(CameraUpdateFactory.zoomOut())
    }
  }
}
