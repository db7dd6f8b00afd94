/*
 * Stand-in for the RuStore SDK core's ru.rustore.sdk.core.tasks.OnFailureListener (no registry serves
 * the SDK): told the error a task failed with.
 */
package ru.rustore.sdk.core.tasks

fun interface OnFailureListener {
    fun onFailure(throwable: Throwable)
}
