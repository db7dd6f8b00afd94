package app.future

/** Told when a ResultFuture completes, with its error or null. */
fun interface CompletionListener {
    fun onComplete(error: Throwable?)
}
