package app.future

/** Told a ResultFuture's value on success. */
fun interface ListenerCallback {
    fun onValue(value: Any?)
}
