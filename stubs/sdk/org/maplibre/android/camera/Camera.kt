/*
 * Stand-in for MapLibre's org.maplibre.android.camera package (the map SDK's native part cannot load
 * on the JVM): CameraPosition, CameraUpdate and CameraUpdateFactory, with the members the app calls.
 */
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

/** Where the camera looks: the target point and the zoom level. */
class CameraPosition(@JvmField val target: LatLng?, @JvmField val zoom: Double) {

    class Builder {
        private var target: LatLng? = null
        private var zoom: Double = 0.0

        fun target(target: LatLng?): Builder = apply { this.target = target }

        fun zoom(zoom: Double): Builder = apply { this.zoom = zoom }

        fun build(): CameraPosition = CameraPosition(target, zoom)
    }
}

/** A change of the camera, worked out against the map's current position. */
fun interface CameraUpdate {
    fun getCameraPosition(map: MapLibreMap): CameraPosition
}

object CameraUpdateFactory {
    /** Zoom levels run from 0 (the whole world) to 25.5. */
    private const val MAX_ZOOM = 25.5

    @JvmStatic
    fun newCameraPosition(position: CameraPosition): CameraUpdate = CameraUpdate { position }

    @JvmStatic
    fun newLatLng(target: LatLng): CameraUpdate = CameraUpdate { CameraPosition(target, it.cameraPosition.zoom) }

    @JvmStatic
    fun zoomIn(): CameraUpdate = CameraUpdate { CameraPosition(it.cameraPosition.target, minOf(it.cameraPosition.zoom + 1, MAX_ZOOM)) }

    @JvmStatic
    fun zoomOut(): CameraUpdate = CameraUpdate { CameraPosition(it.cameraPosition.target, maxOf(it.cameraPosition.zoom - 1, 0.0)) }
}
