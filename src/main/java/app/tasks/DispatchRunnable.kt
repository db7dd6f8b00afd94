package app.tasks

import android.app.Application
import com.google.android.gms.tasks.Task
import recreate.RelaunchCallbacks
import java.util.concurrent.Executor

/**
 * The runnable the task dispatchers hand to their executors, picked by [kind]: 1 runs a
 * [TaskForwarder]'s continuation and forwards the outcome of the task it returns; 2, 3 and 4 call the
 * complete, failure and success listeners of [owner] with the finished task; 9 and 10 are the steps an
 * activity relaunch posts: 9 notes the token being recreated on the RelaunchCallbacks [owner], 10
 * unregisters the callbacks [arg] from the Application [owner].
 */
class DispatchRunnable(private val kind: Int, private val owner: Any, private val arg: Any?) : Runnable {
    constructor(owner: Any, task: Task<Any?>, kind: Int, @Suppress("UNUSED_PARAMETER") flag: Boolean) : this(kind, owner, task)

    @Suppress("UNCHECKED_CAST")
    private val task get() = arg as Task<Any?>

    override fun run() {
        when (kind) {
            1 -> {
                val forwarder = owner as TaskForwarder
                val next = try {
                    forwarder.continuation.then(task)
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
                next.addOnCanceledListener(direct) { CanceledDispatcher(direct, forwarder).onComplete(next) }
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
                val dispatcher = owner as SuccessDispatcher
                synchronized(dispatcher.lock) { dispatcher.listener?.onSuccess(task.result) }
            }
            9 -> (owner as RelaunchCallbacks).currentlyRecreatingToken = arg
            10 -> (owner as Application).unregisterActivityLifecycleCallbacks(arg as RelaunchCallbacks)
        }
    }
}
