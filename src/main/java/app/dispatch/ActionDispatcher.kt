/*
 * Dispatches a one-argument callback by an integer code: code 0 unbinds a service connection held
 * in a captured reference from the context in first, and any other code wraps a listener's
 * callback with second in a completion task and hands it to that listener's executor. Each branch
 * casts first and second to different types, so they must match the action.
 */
package app.dispatch

import android.content.Context
import android.content.ServiceConnection
import app.error.AppException
import app.future.ListenerEntry
import app.future.NotifyCompletionTask
import app.future.ResultFuture
import app.format.PriceFormatter
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

/**
 * Single-argument callback whose behaviour is chosen by [action]:
 * 0 unbinds a service connection, otherwise notifies a listener.
 */
class ActionDispatcher(
    private val action: Int,
    private val first: Any?,
    private val second: Any?
) : Lambda<Unit>(1), (Any?) -> Unit {

    override fun invoke(arg: Any?) {
        when (action) {
            0 -> {
                // The cast throws ClassCastException unless the argument is an AppException.
                arg as AppException
                // The connection is held in a captured mutable reference.
                val connection = (second as Ref.ObjectRef<*>).element as ServiceConnection
                PriceFormatter.unbindServiceSafely(first as Context, connection)
            }
            else -> {
                val listenerEntry = arg as ListenerEntry
                val callback = listenerEntry.valueCallback
                // A listener without a value callback schedules nothing.
                if (callback != null) {
                    val task = NotifyCompletionTask(callback, second, 1)
                    first as ResultFuture
                    ResultFuture.executeListener(listenerEntry.executor, task)
                }
            }
        }
    }
}
