package app.tasks

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task

/**
 * The continuation a [TaskForwarder] runs on the finished task: it returns the task whose outcome
 * the forwarder copies into its source.
 */
fun interface TaskContinuation : Continuation<Any?, Task<Any?>>
