/*
 * Stand-in for MapLibre's org.maplibre.android.snapshotter.MapSnapshotter: the map SDK's native part
 * cannot load on the JVM. The project names only the class and its static log tag.
 */
package org.maplibre.android.snapshotter

class MapSnapshotter {
    companion object {
        @JvmField val TAG = "Mbgl-MapSnapshotter"
    }
}
