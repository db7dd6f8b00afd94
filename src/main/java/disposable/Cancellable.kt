package disposable

/** A stream subscription that can be cancelled. */
interface Cancellable
