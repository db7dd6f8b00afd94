package errors

/**
 * Errors for states the code rules out.
 */
object ErrorHelpers {
    /** The error for an element left in a collection that had to be empty. */
    @JvmStatic
    fun unexpectedElement(iterator: Iterator<*>): Throwable = IllegalStateException("Unexpected element: ${iterator.next()}")
}
