/*
 * When invoked, completes the given ResultFuture completer with the stored exception.
 */
package app.future

class FailureCompleterAction(private val exception: IllegalStateException)  : (ResultFuture.Completer) -> Unit {
    override fun invoke(completer: ResultFuture.Completer) {
        completer.setException(exception)
    }
}
