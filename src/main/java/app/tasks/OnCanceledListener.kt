package app.tasks

/**
 * Marks a listener whose task may end canceled. The cancel itself reaches it through
 * [CanceledDispatcher], whose runnable (CallbackRunnable kind 0) cancels the forwarder's source.
 */
interface OnCanceledListener
