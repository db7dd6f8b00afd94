package app.location

import org.maplibre.android.maps.MapView

/**
 * Watches the home map's camera: a move that is not animated comes from a gesture (the controller's
 * own moves are animated), and ends following the position.
 */
class CameraListener internal constructor(
  private val owner: HomeLocationController,
) : MapView.OnCameraWillChangeListener {

  override fun onCameraWillChange(animated: Boolean) {
    if (!animated) owner.followCamera = false
  }
}
