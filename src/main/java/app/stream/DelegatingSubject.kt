package app.stream

import emitter.Emitter
import strategy.EmitStrategy

/// Delegates emitter creation to the wrapped StateSubject.
class DelegatingSubject(val stateSubject: StateSubject) :
    StateSubject {
    /**
     * Each emitter comes straight from the wrapped subject.
     */
    override fun createEmitter(strategy: EmitStrategy): Emitter {
        return stateSubject.createEmitter(strategy)
    }

}
