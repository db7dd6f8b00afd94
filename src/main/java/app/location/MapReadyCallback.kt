/*
 * Takes over once the map is ready. It stores the map on the controller, turns off rotation and
 * tilt, and, for a fresh screen only, places the camera. It then always calls loadStyle, so a
 * restored screen keeps its restored camera but still gets the style and dot layer.
 */
package app.location

import android.os.Bundle
import app.pricing.CityContextStore
import kotlin.math.abs
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.OnMapReadyCallback

class MapReadyCallback internal constructor(
  private val owner: HomeLocationController,
  private val savedState: Bundle?,
) : OnMapReadyCallback {

  override fun onMapReady(map: MapLibreMap) {
    if (owner.destroyed) return
    owner.map = map
    map.addOnCameraMoveStartedListener(CameraListener(owner))
    map.uiSettings.isRotateGesturesEnabled = false
    map.uiSettings.isTiltGesturesEnabled = false
    val cityContext = CityContextStore.loadCityContext(owner.activity)

    if (savedState == null) {
      val hasHostFix =
        cityContext.confirmed &&
          abs(cityContext.latitude) <= Double.MAX_VALUE &&
          abs(cityContext.longitude) <= Double.MAX_VALUE
      // A fix from the controller wins over the stored city. Without either, a fixed fallback
      // point is used.
      val target = owner.lastPosition ?: when {
        hasHostFix -> LatLng(cityContext.latitude, cityContext.longitude)
        else -> LatLng(58.0, 65.0)
      }
      // Only the fallback point gets the wide zoom 2.0; a fix or city gets 12.5.
      val zoom = if (owner.lastPosition == null && !hasHostFix) {
        2.0
      } else {
        12.5
      }
      // Pending camera animations are cancelled so they cannot override the initial placement.
      map.cancelTransitions()
      map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(target).zoom(zoom).build()))
    }

    owner.loadStyle()
  }
}
