/*
 * Stand-in for MapLibre's org.maplibre.android.MapLibre: the map SDK's native part cannot load on the
 * JVM, so the map classes the app calls are plain stand-ins. This one keeps the application context.
 */
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
    companion object {
        @Volatile
        private var instance: MapLibre? = null

        /** The one instance, made on the first call with the application context. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre(context.applicationContext).also { instance = it }
    }
}
