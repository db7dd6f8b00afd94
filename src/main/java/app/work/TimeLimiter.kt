package app.work

/**
 * Hands a stop request to its [launcher] (a [WorkLauncher]).
 */
class TimeLimiter(@JvmField val launcher: Any)
