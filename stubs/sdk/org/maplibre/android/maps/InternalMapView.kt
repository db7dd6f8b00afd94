/*
 * Stand-in for two internal MapLibre map classes: H_2, a view of the map, and A_2, the runnable it
 * posts to itself to redraw. The map SDK's native part cannot load on the JVM.
 */
package org.maplibre.android.maps

import android.content.Context
import android.view.View

open class H_2(context: Context) : View(context) {
    companion object {
        /** The log tag of the map view. */
        @JvmField val t = "Mbgl-MapView"
    }
}

/** Redraws [view]; [kind] picks the step, 0 being a plain redraw. */
class A_2(private val view: H_2, @Suppress("UNUSED_PARAMETER") kind: Int) : Runnable {
    override fun run() = view.invalidate()
}
