/*
 * Stand-in for the RuStore SDK core's ru.rustore.sdk.core.tasks.OnSuccessListener (no registry serves
 * the SDK): told a task's result.
 */
package ru.rustore.sdk.core.tasks

fun interface OnSuccessListener<in T> {
    fun onSuccess(result: T)
}
