package emitter

import disposable.Cancellable

/** What a stream emitter attaches to: it is bound to its subscription, then told of completion or an error. */
interface Attachment {
    fun bind(cancellable: Cancellable)
    fun onComplete()
    fun onError(e: Throwable)
}
