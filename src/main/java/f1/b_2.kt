package f1

import app.context.BackendContext

/**
 * A stored event with row id [id], its context and the event.
 */
class b_2(private val id: Long, private val context: BackendContext, private val event: l_2.Event) : l_2() {
    override fun b() = id
    override fun c() = context
    override fun a() = event
}
