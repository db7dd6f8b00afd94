package app.work

/**
 * Hands each listener of [listeners] to [action] once, then empties the list.
 */
fun <T> forEachListener(listeners: MutableList<T>, action: (T) -> Unit) {
    listeners.forEach(action)
    listeners.clear()
}
