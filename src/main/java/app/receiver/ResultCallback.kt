package app.receiver

/** Told the result code that a [CallbackResultReceiver] receives. */
fun interface ResultCallback {
    fun onResult(resultCode: Int)
}
