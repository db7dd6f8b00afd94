/*
 * Stand-in for MapLibre's org.maplibre.android.style.layers package (the map SDK's native part cannot
 * load on the JVM): Layer, CircleLayer, PropertyValue and the PropertyFactory members the app calls.
 * A layer keeps its properties by name.
 */
package org.maplibre.android.style.layers

class PropertyValue<T>(val name: String, val value: T)

open class Layer(val id: String) {
    val properties: MutableMap<String, Any?> = LinkedHashMap()

    fun setProperties(vararg values: PropertyValue<*>) {
        for (value in values) properties[value.name] = value.value
    }
}

class CircleLayer(id: String, val sourceId: String) : Layer(id)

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
