package ru.s8.price

/** A subscription call's outcome: the server's data, or the reason it refused or failed. */
sealed class SubscriptionResult<out T> {
    data class Success<out T>(val data: T) : SubscriptionResult<T>()

    data class Failure<out T>(val reason: String) : SubscriptionResult<T>()
}
