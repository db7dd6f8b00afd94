/*
 * Stand-in for MapLibre's org.maplibre.android.maps package (the map SDK's native renderer cannot
 * load on the JVM): MapView, MapLibreMap, UiSettings, Style and OnMapReadyCallback, with the members
 * the app calls. The view draws no tiles; the map keeps its camera, settings and style, and tells
 * its move-started listeners before each camera change (no gestures here: each is an API move).
 */
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapView(context: Context) : FrameLayout(context) {

    private val handler = Handler(Looper.getMainLooper())
    private val readyCallbacks = ArrayList<OnMapReadyCallback>()
    private var map: MapLibreMap? = null
    private var destroyed = false

    /** Makes the map, at the camera of a saved state, and hands it to the waiting callbacks once ready. */
    fun onCreate(savedInstanceState: Bundle?) {
        val created = MapLibreMap()
        if (savedInstanceState != null && savedInstanceState.getBoolean("maplibre_savedState")) {
            created.restore(savedInstanceState)
        }
        // The real map is ready once its renderer is up, after onCreate returns.
        handler.post {
            if (destroyed) return@post
            map = created
            val waiting = ArrayList(readyCallbacks)
            readyCallbacks.clear()
            waiting.forEach { it.onMapReady(created) }
        }
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        val ready = map
        if (ready == null) readyCallbacks.add(callback) else callback.onMapReady(ready)
    }

    fun onStart() {}

    fun onResume() {}

    fun onPause() {}

    fun onStop() {}

    fun onLowMemory() {}

    /** Writes the map's camera under maplibre_ keys, when a map exists. */
    fun onSaveInstanceState(outState: Bundle) {
        map?.save(outState)
    }

    fun onDestroy() {
        destroyed = true
        readyCallbacks.clear()
        map = null
    }
}

class UiSettings {
    var isRotateGesturesEnabled: Boolean = true
    var isTiltGesturesEnabled: Boolean = true
}

class Style internal constructor() {

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        fun fromJson(styleJson: String): Builder = this
    }

    private val sources = LinkedHashMap<String, Source>()

    fun addSource(source: Source) {
        sources[source.id] = source
    }

    fun getSource(id: String): Source? = sources[id]

    fun addLayer(layer: Layer) {}
}

class MapLibreMap internal constructor() {

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_API_GESTURE = 1
            const val REASON_API_ANIMATION = 2
        }
    }

    private val cameraMoveStartedListeners = ArrayList<OnCameraMoveStartedListener>()
    val uiSettings = UiSettings()
    var cameraPosition: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0)
        private set
    var style: Style? = null
        private set

    fun addOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) {
        cameraMoveStartedListeners.add(listener)
    }

    fun moveCamera(update: CameraUpdate) = change(update)

    fun easeCamera(update: CameraUpdate) = change(update)

    /** Stops camera animations; this map applies each change at once, so there are none. */
    fun cancelTransitions() {}

    /** Loads the style and calls back once it is loaded, as the real map does, after this call. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val loaded = Style()
        style = loaded
        Handler(Looper.getMainLooper()).post { if (style === loaded) callback.onStyleLoaded(loaded) }
    }

    private fun change(update: CameraUpdate) {
        ArrayList(cameraMoveStartedListeners).forEach { it.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_ANIMATION) }
        cameraPosition = update.getCameraPosition(this)
    }

    internal fun save(out: Bundle) {
        out.putBoolean("maplibre_savedState", true)
        out.putDouble("maplibre_zoom", cameraPosition.zoom)
        cameraPosition.target?.let {
            out.putDouble("maplibre_latitude", it.latitude)
            out.putDouble("maplibre_longitude", it.longitude)
        }
    }

    internal fun restore(saved: Bundle) {
        val target = if (saved.containsKey("maplibre_latitude")) {
            LatLng(saved.getDouble("maplibre_latitude"), saved.getDouble("maplibre_longitude"))
        } else {
            null
        }
        cameraPosition = CameraPosition(target, saved.getDouble("maplibre_zoom"))
    }
}
