package channels

import kotlinx.coroutines.CancellableContinuation

/** The close handler of AppUtils.awaitClose: resumes the waiting continuation once the channel closes. */
class ResumeOnClose(private val continuation: CancellableContinuation<Unit>, private val kind: Int) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) = continuation.resumeWith(Result.success(Unit))
}
