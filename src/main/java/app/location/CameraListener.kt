package app.location

import org.maplibre.android.maps.MapLibreMap

/**
 * Watches the home map's camera: a move started by the user's gesture ends following the position;
 * the controller's own moves (moveCamera, easeCamera) keep it.
 */
class CameraListener internal constructor(
  private val owner: HomeLocationController,
) : MapLibreMap.OnCameraMoveStartedListener {

  override fun onCameraMoveStarted(reason: Int) {
    if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) owner.followCamera = false
  }
}
