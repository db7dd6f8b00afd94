/*
 * Stand-in for MapLibre's org.maplibre.android.log.Logger: the map SDK's native part cannot load on the
 * JVM, so its classes that the app calls are plain stand-ins. This one writes to android.util.Log.
 */
package org.maplibre.android.log

import android.util.Log

object Logger {
    @JvmStatic
    fun log(priority: Int, tag: String, message: String) {
        Log.println(priority, tag, message)
    }

    @JvmStatic
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }

    @JvmStatic
    fun e(tag: String, message: String, throwable: Throwable) {
        Log.e(tag, message, throwable)
    }
}
