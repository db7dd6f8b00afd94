package app.future

/** Told of a failed operation's error. */
fun interface FailureCallback {
    fun invoke(error: Throwable)
}
