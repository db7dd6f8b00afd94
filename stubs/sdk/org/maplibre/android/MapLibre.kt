/*
 * Stand-in for MapLibre's org.maplibre.android.MapLibre: the map SDK's native part cannot load on the
 * JVM, so the map classes the app calls are plain stand-ins. This one is the SDK's single instance.
 */
package org.maplibre.android

import android.content.Context

class MapLibre private constructor() {
    companion object {
        @Volatile
        private var instance: MapLibre? = null

        /** The one instance, made on the first call. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre().also { instance = it }
    }
}
