package metrics.jobservice

import ru.rustore.sdk.metrics.internal.presentation.SendMetricsEventJobService

class FlushMetricsAction(
    private val service: SendMetricsEventJobService,
) : () -> Unit {
    override fun invoke() {
        // Read on each invocation, not captured when the action is built.
        service.a.value.flusher.flush()
    }
}
