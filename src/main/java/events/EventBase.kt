package events

/** The base of the events that [app.dispatch.Wrapper] is one of. */
abstract class EventBase
