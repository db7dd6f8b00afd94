package app.checks

/** Argument checks of the task code. */
object Preconditions {
    /** Returns [value], or throws a NullPointerException carrying [message] when it is null. */
    @JvmStatic
    fun <T> checkNotNull(value: T?, message: Any): T = value ?: throw NullPointerException(message.toString())
}
