package app.location

import app.style.PaintProperty
import app.style.StyleProperty
import app.style.value.StyleValueProvider
import org.maplibre.android.maps.N_2
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.types.Formatted

class HomeLocationStyler internal constructor(
  private val owner: HomeLocationController,
) {

  fun onStyleLoaded(style: N_2) {
    // The style may finish loading after destroy; nothing is added then.
    if (owner.destroyed) return
    style.b(GeoJsonSource("home-location"))
    val circle = CircleLayer("home-location-dot", "home-location")
    val properties: Array<StyleProperty> = arrayOf(
      PaintProperty("circle-color", "#098DCE"),
      PaintProperty("circle-radius", 8.0f),
      PaintProperty("circle-stroke-width", 3.0f),
      PaintProperty("circle-stroke-color", "#FFFFFF"),
    )
    if (!circle.a) {
      org.maplibre.android.utils.c_2.a("Mbgl-Layer")
      for (property in properties) {
        // Providers and Formatted values are converted to arrays first; other values pass
        // unchanged.
        var value: Any? = property.value
        if (value is StyleValueProvider) {
          value = value.toArray()
        } else if (value is Formatted) {
          value = value.toArray()
        }
        // Paint properties go to the paint setter, every other kind to the layout setter.
        if (property is PaintProperty) {
          circle.nativeSetPaintProperty(property.name, value)
        } else {
          circle.nativeSetLayoutProperty(property.name, value)
        }
      }
    }
    // The source was added first, since the layer reads from "home-location".
    style.a(circle)
    // Set before refreshDisplay, which leaves the status text alone until this is true.
    owner.styleLoaded = true
    owner.refreshDisplay()
  }
}
