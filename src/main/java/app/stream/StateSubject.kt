package app.stream

import emitter.Emitter
import strategy.EmitStrategy

/** A stream that holds a current state and makes an [Emitter] of it for each subscriber. */
interface StateSubject {
    fun createEmitter(strategy: EmitStrategy): Emitter
}
