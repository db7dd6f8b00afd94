package app.constraints.controllers

import app.constraints.TrackerTags
import androidx.work.Logger
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

/**
 * Sends the states of [controller]'s tracker into a producer scope, as a callbackFlow's block: registers a
 * listener (the first one starts the tracking), and unregisters it once the producer closes.
 */
class TrackerStateProducer<T>(
    private val controller: ConstraintController<T>
) : suspend (ProducerScope<T>) -> Unit {

    override suspend operator fun invoke(producerScope: ProducerScope<T>) {
        val listener = ConstraintListener(controller, producerScope)
        // The tracker lock makes adding, the first-listener start and the initial emission one
        // step, so no listener sees tracking half started.
        synchronized(controller.tracker.lock) {
            if (controller.tracker.listeners.add(listener)) {
                // The first listener starts the tracking and fixes the initial state.
                if (controller.tracker.listeners.size == 1) {
                    controller.tracker.currentState = controller.tracker.initialState
                    Logger.get().debug(TrackerTags.TAG, "initial state = ${controller.tracker.currentState}")
                    controller.tracker.startTracking()
                }
                listener.onState(controller.tracker.currentState)
            }
        }
        // Suspends until the producer closes or is cancelled, then unregisters the listener.
        producerScope.awaitClose {
            controller.tracker.removeListener(listener)
        }
    }
}
