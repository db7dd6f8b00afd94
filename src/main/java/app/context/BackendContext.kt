package app.context

/** A transport context (backend, priority, extras), under the name the scheduler uses. */
typealias BackendContext = Y0.u_2
