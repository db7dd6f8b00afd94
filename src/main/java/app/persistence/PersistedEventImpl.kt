package app.persistence

import app.context.BackendContext

/**
 * A stored event with row id [id], its context and the event.
 */
class PersistedEventImpl(private val id: Long, private val context: BackendContext, private val event: PersistedEvent.Event) : PersistedEvent() {
    override fun id() = id
    override fun context() = context
    override fun event() = event
}
