package app.tasks

import com.google.android.gms.tasks.RuntimeExecutionException
import com.google.android.gms.tasks.Task
import android.app.Activity
import java.util.concurrent.Executor
import com.google.android.gms.tasks.OnFailureListener as FailureListener
import com.google.android.gms.tasks.OnSuccessListener as SuccessListener

/**
 * The task a [TaskCompleter] owns. The first result, exception or cancel completes it; each
 * completion drains [listeners] once, and a listener added after completion runs at once.
 */
class CompletableTask : Task<Any?>() {
    @JvmField val lock = Any()
    @JvmField var completed = false
    @JvmField var canceled = false
    @JvmField var exception: Exception? = null
    @JvmField var result: Any? = null
    @JvmField val listeners = ListenerQueue()

    /** Sets [value] unless the task is already complete; returns whether it did. */
    fun trySetResult(value: Any?): Boolean {
        synchronized(lock) {
            if (completed) return false
            completed = true
            result = value
        }
        listeners.drain(this)
        return true
    }

    /** Sets [error] unless the task is already complete; returns whether it did. */
    fun trySetException(error: Exception): Boolean {
        synchronized(lock) {
            if (completed) return false
            completed = true
            exception = error
        }
        listeners.drain(this)
        return true
    }

    override fun isComplete() = synchronized(lock) { completed }

    override fun isCanceled() = canceled

    override fun isSuccessful() = synchronized(lock) { completed && !canceled && exception == null }

    override fun getException() = synchronized(lock) { exception }

    override fun getResult(): Any? = synchronized(lock) {
        check(completed) { "Task is not yet complete" }
        exception?.let { throw RuntimeExecutionException(it) }
        result
    }

    override fun <X : Throwable> getResult(type: Class<X>): Any? = synchronized(lock) {
        exception?.let { if (type.isInstance(it)) throw type.cast(it)!! }
        getResult()
    }

    override fun addOnSuccessListener(listener: SuccessListener<in Any?>) =
        addOnSuccessListener(Executor(Runnable::run), listener)

    override fun addOnSuccessListener(activity: Activity, listener: SuccessListener<in Any?>) =
        addOnSuccessListener(listener)

    override fun addOnSuccessListener(executor: Executor, listener: SuccessListener<in Any?>): Task<Any?> =
        listen(SuccessDispatcher(executor, OnSuccessListener { listener.onSuccess(it) }))

    override fun addOnFailureListener(listener: FailureListener) =
        addOnFailureListener(Executor(Runnable::run), listener)

    override fun addOnFailureListener(activity: Activity, listener: FailureListener) =
        addOnFailureListener(listener)

    override fun addOnFailureListener(executor: Executor, listener: FailureListener): Task<Any?> =
        listen(FailureDispatcher(executor, OnFailureListener { listener.onFailure(it) }))

    /** Queues [listener], and drains at once when the task has already completed. */
    private fun listen(listener: TaskListener): Task<Any?> {
        listeners.addListener(listener)
        if (isComplete) listeners.drain(this)
        return this
    }
}
