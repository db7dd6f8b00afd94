/*
 * Base runtime exception that carries a message, a cause, or both.
 */
package app.error

open class AppException : RuntimeException {
  constructor(message: String) : super(message)
  constructor(cause: Throwable) : super(cause)
  constructor(message: String, cause: Throwable) : super(message, cause)
}
