package app.constraints.controllers

import app.constraints.TrackerTags
import androidx.work.Logger
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

class ConstraintsContinuation<T>(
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
                    controller.tracker.InitialState = controller.tracker.computeInitialState()
                    Logger.get().debug(TrackerTags.TAG, "initial state = ${controller.tracker.InitialState}")
                    controller.tracker.startTracking()
                }
                listener.onState(controller.tracker.InitialState)
            }
        }
        // Suspends until the producer closes or is cancelled, then unregisters the listener.
        producerScope.awaitClose {
            controller.tracker.removeListener(listener)
        }
    }
}
