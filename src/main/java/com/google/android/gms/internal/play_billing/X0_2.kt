package com.google.android.gms.internal.play_billing

import app.tasks.CanceledDispatcher
import app.tasks.CompleteDispatcher
import app.tasks.FailureDispatcher
import app.tasks.SuccessDispatcher
import app.tasks.TaskForwarder
import com.google.android.gms.tasks.Task
import java.util.concurrent.Executor

/**
 * The runnable the task dispatchers hand to their executors, picked by [kind]: 1 runs a
 * [TaskForwarder]'s continuation and forwards the outcome of the task it returns; 2, 3 and 4 call the
 * complete, failure and success listeners of [owner] with the finished [task].
 */
class X0_2(
    private val owner: Any,
    private val task: Task<Any?>,
    private val kind: Int,
    @Suppress("UNUSED_PARAMETER") flag: Boolean,
) : Runnable {
    override fun run() {
        when (kind) {
            1 -> {
                val forwarder = owner as TaskForwarder
                val next = try {
                    forwarder.listener.then(task)
                } catch (e: Exception) {
                    forwarder.source.trySetException(e)
                    return
                }
                if (next == null) {
                    forwarder.onFailure(NullPointerException("Continuation returned null"))
                    return
                }
                val direct = Executor(Runnable::run)
                next.addOnSuccessListener(direct, forwarder)
                next.addOnFailureListener(direct, forwarder)
                // A cancel goes through the canceled dispatcher, which cancels the source.
                next.addOnCanceledListener(direct) { SuccessDispatcher(direct, forwarder).onComplete(next) }
            }
            2 -> {
                val dispatcher = owner as CompleteDispatcher
                synchronized(dispatcher.lock) { dispatcher.listener?.onComplete(task) }
            }
            3 -> {
                val dispatcher = owner as FailureDispatcher
                synchronized(dispatcher.lock) { dispatcher.listener?.onFailure(task.exception!!) }
            }
            4 -> {
                val dispatcher = owner as CanceledDispatcher
                synchronized(dispatcher.lock) { dispatcher.listener?.onSuccess(task.result) }
            }
        }
    }
}
