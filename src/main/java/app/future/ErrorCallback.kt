package app.future

/** Told a ResultFuture's error on failure. */
fun interface ErrorCallback {
    fun onError(error: Throwable)
}
