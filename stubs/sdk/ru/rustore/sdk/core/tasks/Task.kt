/*
 * Stand-in for the RuStore SDK core's ru.rustore.sdk.core.tasks.Task, which no registry serves: the
 * pending result of an SDK call. The stand-ins work out their answer when called, so a task is done
 * when it is made and each listener hears its outcome as it is added.
 */
package ru.rustore.sdk.core.tasks

class Task<T> private constructor(private val result: Result<T>) {

    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> = apply {
        result.onSuccess { listener.onSuccess(it) }
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> = apply {
        result.onFailure { listener.onFailure(it) }
    }

    internal companion object {
        /** The task of [block]'s answer, or of the error it throws. */
        fun <T> of(block: () -> T): Task<T> = Task(runCatching(block))
    }
}
