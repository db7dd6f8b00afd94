package app.context

/** A transport context: the backend, priority and extras that the scheduler sends events with. */
typealias BackendContext = Y0.u_2
