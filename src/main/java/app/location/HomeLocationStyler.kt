/*
 * Completes map setup once the plain style is loaded, unless the controller is destroyed. It adds
 * the "home-location" GeoJSON source that refreshDisplay looks up, plus a white-edged blue circle
 * layer drawing it.
 */
package app.location

import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.layers.PropertyFactory

class HomeLocationStyler internal constructor(
  private val owner: HomeLocationController,
) : Style.OnStyleLoaded {

  override fun onStyleLoaded(style: Style) {
    if (owner.destroyed) return
    style.addSource(GeoJsonSource("home-location"))
    val circle = CircleLayer("home-location-dot", "home-location")
    circle.setProperties(
      PropertyFactory.circleColor("#098DCE"),
      PropertyFactory.circleRadius(8.0f),
      PropertyFactory.circleStrokeWidth(3.0f),
      PropertyFactory.circleStrokeColor("#FFFFFF"),
    )
    style.addLayer(circle)
    // Setting the flag before refreshing lets the dot and status reflect the current position at
    // once.
    owner.styleLoaded = true
    owner.refreshDisplay()
  }
}
