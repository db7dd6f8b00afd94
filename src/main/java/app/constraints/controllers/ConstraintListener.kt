package app.constraints.controllers

import kotlinx.coroutines.channels.ProducerScope

/**
 * Registered with a [ConstraintController]'s tracker by [TrackerStateProducer]: hands each state the
 * tracker reports on to [producerScope].
 */
class ConstraintListener<T>(
    controller: ConstraintController<T>,
    private val producerScope: ProducerScope<T>,
) : androidx.work.impl.constraints.ConstraintListener<T> {

    /** Sends [value] to the producer's channel. */
    fun onState(value: T) {
        producerScope.trySend(value)
    }

    override fun onConstraintChanged(newValue: T) = onState(newValue)
}
