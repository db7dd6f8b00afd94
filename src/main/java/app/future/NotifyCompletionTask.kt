package app.future

/** Tells [callback] a future's [value] when run; [kind] 1 is the value notification. */
class NotifyCompletionTask(private val callback: ListenerCallback, private val value: Any?, kind: Int) : Runnable {
    override fun run() = callback.onValue(value)
}
