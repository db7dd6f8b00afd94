/*
 * Stand-in for two internal MapLibre map classes: InternalMapView, a view of the map, and
 * MapRedrawRunnable, the runnable it posts to itself to redraw. The map SDK's native part cannot load
 * on the JVM.
 */
package org.maplibre.android.maps

import android.content.Context
import android.view.View

open class InternalMapView(context: Context) : View(context) {
    companion object {
        /** The log tag of the map view. */
        @JvmField val TAG = "Mbgl-MapView"
    }
}

/** Redraws [view]; [kind] picks the step, 0 being a plain redraw. */
class MapRedrawRunnable(private val view: InternalMapView, @Suppress("UNUSED_PARAMETER") kind: Int) : Runnable {
    override fun run() = view.invalidate()
}
