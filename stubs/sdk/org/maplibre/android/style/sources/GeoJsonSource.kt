/*
 * Stand-in for MapLibre's org.maplibre.android.style.sources package (the map SDK's native part
 * cannot load on the JVM): Source and GeoJsonSource, which keeps the GeoJSON it was last given.
 */
package org.maplibre.android.style.sources

open class Source(val id: String)

class GeoJsonSource(id: String) : Source(id) {
    /** The GeoJSON last set, null before the first. */
    @Volatile
    var geoJson: String? = null
        private set

    fun setGeoJson(json: String) {
        geoJson = json
    }
}
