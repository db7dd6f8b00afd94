package app.dispatch

/** What raises a [Wrapper] event. */
interface EventSource
