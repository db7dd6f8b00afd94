package app.view

import androidx.core.view.ViewCompat
import java.lang.reflect.Field
import java.util.WeakHashMap

/**
 * The view helpers' static state, and reach into library members that are not public (package-private
 * fields and methods of AndroidX and Material views), by name, on the class or a superclass.
 */
object ViewSupport {
    /** ViewCompat's map of view property animators, null until one has been made. */
    @JvmField
    val viewMap: WeakHashMap<*, *>? = field(ViewCompat::class.java, "sViewPropertyAnimatorMap").get(null) as WeakHashMap<*, *>?

    /** Reads the field [name] of [target]. */
    @JvmStatic
    fun hidden(target: Any, name: String): Any? = field(target.javaClass, name).get(target)

    /** Writes [value] to the field [name] of [target]. */
    @JvmStatic
    fun setHidden(target: Any, name: String, value: Any?) = field(target.javaClass, name).set(target, value)

    /** Calls the method [name] of [target] that takes as many parameters as [args] holds. */
    @JvmStatic
    fun callHidden(target: Any, name: String, vararg args: Any?): Any? {
        var type: Class<*>? = target.javaClass
        while (type != null) {
            val method = type.declaredMethods.firstOrNull { it.name == name && it.parameterCount == args.size }
            if (method != null) {
                method.isAccessible = true
                return method.invoke(target, *args)
            }
            type = type.superclass
        }
        throw NoSuchMethodException(name)
    }

    private fun field(start: Class<*>, name: String): Field {
        var type: Class<*>? = start
        while (type != null) {
            try {
                return type.getDeclaredField(name).apply { isAccessible = true }
            } catch (e: NoSuchFieldException) {
                type = type.superclass
            }
        }
        throw NoSuchFieldException(name)
    }
}
