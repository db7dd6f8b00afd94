/*
 * Stand-in for MapLibre's org.maplibre.android.style.layers package (the map SDK's native part cannot
 * load on the JVM): Layer, CircleLayer, PropertyValue and the PropertyFactory members the app calls.
 * Nothing is drawn, so a layer keeps none of its properties.
 */
package org.maplibre.android.style.layers

class PropertyValue<T>(name: String, value: T)

open class Layer(id: String) {
    fun setProperties(vararg values: PropertyValue<*>) {}
}

class CircleLayer(id: String, sourceId: String) : Layer(id)

object PropertyFactory {
    @JvmStatic
    fun circleColor(value: String) = PropertyValue("circle-color", value)

    @JvmStatic
    fun circleRadius(value: Float) = PropertyValue("circle-radius", value)

    @JvmStatic
    fun circleStrokeWidth(value: Float) = PropertyValue("circle-stroke-width", value)

    @JvmStatic
    fun circleStrokeColor(value: String) = PropertyValue("circle-stroke-color", value)
}
