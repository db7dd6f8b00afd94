package app.future

import app.work.forEachListener
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor

/**
 * The class is thread safe.
 */
class ResultFuture private constructor() {

    /**
     * Listeners are held until they are dispatched to as soon as [result] is set.
     * Once set, the result is guaranteed to not change again.
     */
    @Volatile
    private var result: Result<Any?>? = null
    /**
     * Both lists are read and written only while holding this object's lock.
     */
    private val listeners = mutableListOf<ListenerEntry>()
    private val completionListeners = mutableListOf<CompletionListenerEntry>()

    /** This is blocking if [result] is not set yet. */
    @Throws(InterruptedException::class)
    fun awaitValue(): Any? {
        val latch = CountDownLatch(1)
        // If the result is set after this check, addCompletionListener sees it under the lock and
        // fires at once, so the latch still opens.
        if (result != null) latch.countDown()
        else {
            addCompletionListener(
                CompletionListener { latch.countDown() }, backgroundExecutor
            )
        }


        // Blocks the caller until completion; throws InterruptedException if the thread is
        // interrupted.
        latch.await()



        // A failed result rethrows its exception from getOrThrow.
        val completed = requireNotNull(result)
        return completed.getOrThrow()
    }


    fun addListener(valueCallback: ListenerCallback?, errorCallback: ErrorCallback?) {
        synchronized(this) {
            val current = result
            // Checked under the lock, so completion cannot slip between this check and the add.
            if (current == null) {
                listeners.add(ListenerEntry(valueCallback, errorCallback))
            } else {
                val value = current.getOrNull()
                val error = current.exceptionOrNull()
                if (current.isSuccess) value.let {
                    if (valueCallback != null) {
                        dispatch(null) { valueCallback.onValue(it) }
                    }
                }
                error?.let {
                    if (errorCallback != null) {
                        dispatch(null) {
                            errorCallback.onError(it)
                        }
                    }
                }
            }
        }
    }


    /**
     * The listener receives null on success and the exception on failure.
     */
    fun addCompletionListener(listener: CompletionListener, executor: Executor?) {
        synchronized(this) {
            val current = result
            if (current == null) {
                completionListeners.add(CompletionListenerEntry(listener, executor))
            } else {
                val error = current.exceptionOrNull()
                dispatch(executor) { listener.onComplete(error) }
            }
        }
    }

    /**
     * A completer is used to set the result of its parent [ResultFuture].
     */
    inner class Completer() {
        fun setException(error: Throwable) {
            synchronized(this@ResultFuture) {
                // Only the first completion takes effect; later setException or setValue calls do
                // nothing.
                if (this@ResultFuture.result == null) {
                    this@ResultFuture.result = Result.failure(error)
                    // Value and error listeners are dispatched before completion listeners.
                    forEachListener(this@ResultFuture.listeners) { listener ->
                        val onError = listener.errorCallback
                        if (onError != null) {
                            dispatch(listener.executor) { onError.onError(error) }
                        }
                    }
                    forEachListener(this@ResultFuture.completionListeners) { entry ->
                        dispatch(entry.executor) {
                            entry.onCompletionListener.onComplete(error)
                        }
                    }
                }
            }
        }

        /**
         * Sets the result of its parent [ResultFuture] as successfully completed.
         *
         * @param value The value of the successful computation. May be null.
         */
        fun setValue(value: Any?) {
            synchronized(this@ResultFuture) {
                if (this@ResultFuture.result == null) {
                    this@ResultFuture.result = Result.success(value)
                    forEachListener(this@ResultFuture.listeners) { listener ->
                        val onValue = listener.valueCallback
                        if (onValue != null) {
                            dispatch(listener.executor) { onValue.onValue(value) }
                        }
                    }
                    forEachListener(this@ResultFuture.completionListeners) { entry ->
                        dispatch(entry.executor) {
                            // Null tells completion listeners the future succeeded.
                            entry.onCompletionListener.onComplete(null)
                        }
                    }
                }
            }
        }
    }

    companion object Factory {

        /**
         * The block runs on the calling thread before the future is returned.
         */
        public fun create(block: (Completer) -> Unit): ResultFuture {
            val future = ResultFuture()
            val completer = future.Completer()
            block(completer)
            return future
        }

        public fun createWithCompleter(): Pair<ResultFuture, Completer> {
            val future = ResultFuture()
            val completer = future.Completer()
            return Pair(future, completer)
        }

        /** Runs [task] on [executor], or on the main thread when there is none. */
        fun executeListener(executor: Executor?, task: Runnable) = dispatch(executor) { task.run() }

        // Runs the block on the given executor, or on the main thread when there is none.
        private fun dispatch(executor: Executor?, block: () -> Unit) {
            // execute returns Unit, so with a non-null executor the elvis branch never runs.
            executor?.execute(Runnable { block() }) ?: mainHandler.post(Runnable {
                block()
            })
        }

    }

}
