/*
 * Stand-in for MapLibre's org.maplibre.android.style.sources package (the map SDK's native part
 * cannot load on the JVM): Source and GeoJsonSource. Nothing is drawn, so a source keeps no GeoJSON.
 */
package org.maplibre.android.style.sources

open class Source(val id: String)

class GeoJsonSource(id: String) : Source(id) {
    fun setGeoJson(json: String) {}
}
