package app.stream

import adapter.createSourceAdapter
import common.Artifact
import common.copyOf
import emitter.Attachment
import emitter.Emitter
import sink.SinkBuffer
import sink.Subscriber
import strategy.BackpressureStrategy
import strategy.EmitStrategy
import java.util.concurrent.CopyOnWriteArraySet

/**
 * With bufferCapacity 0, nothing is kept for replay and late subscribers only see new items.
 */
class BufferedSubject @JvmOverloads constructor(
    val bufferCapacity: Int = 0,
    sinkCapacity: Int = 128
) : StreamSource {
    val lock = Any()
    val buffer = Artifact()
    val subscribers = CopyOnWriteArraySet<Subscriber>()
    /**
     * TaggedHolder.dispatch on this holder forwards each item to every current subscriber.
     */
    val sink = SinkBuffer(TaggedHolder(this, 0), sinkCapacity)

    fun publish(item: Any?) {
        if (bufferCapacity != 0) {
            synchronized(lock) {
                // This drops the oldest item first. With capacity 3 holding [a,b,c], publishing d
                // leaves [b,c,d].
                if (buffer.size >= bufferCapacity) {
                    if (!buffer.isEmpty()) buffer.removeFirst()
                }
                buffer.addLast(item)
            }
        }
        sink.push(item)
        sink.flush()
    }

    override fun createEmitter(strategy: EmitStrategy): Emitter = BackpressureEmitter(strategy)

    inner class BackpressureEmitter(val strategy: BackpressureStrategy) : Emitter() {
        override fun attach(holder: Attachment) {
            val state = AttachState(this@BufferedSubject)
            holder.bind(state)
            val sub: Subscriber
            if (bufferCapacity == 0) {
                sub = createSourceAdapter(strategy, holder, null)
                subscribers.add(sub)
            } else {
                // Replay and registration share the lock that guards buffer appends, so the
                // snapshot and the set change together.
                synchronized(lock) {
                    sub = createSourceAdapter(strategy, holder, null)
                    val buffered = copyOf(buffer)
                    synchronized(sub.lock) { for (item in buffered) sub.push(item) }
                    subscribers.add(sub)
                }
            }
            val ref = state.ref
            // Store the subscriber, retrying while the slot is still empty.
            while (!ref.compareAndSet(null, sub) && ref.get() == null) {}
            // If cancellation came before the subscriber was stored, it is cancelled and
            // unregistered here.
            if (state.cancelled.get()) {
                val s = state.ref.getAndSet(null) as Subscriber?
                if (s != null) {
                    s.cancel()
                    state.owner.subscribers.remove(s)
                }
            }
            sub.flush()
        }

    }
}
