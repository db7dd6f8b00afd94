/*
 * Stand-in for MapLibre's org.maplibre.android.geometry.LatLng (the map SDK's native part cannot
 * load on the JVM): a point in degrees.
 */
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)
