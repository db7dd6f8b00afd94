package metrics.jobservice

import android.app.job.JobParameters
import ru.rustore.sdk.metrics.internal.presentation.SendMetricsEventJobService

class FinishJobAction(
    private val service: SendMetricsEventJobService,
    private val parameters: JobParameters,
) : () -> Unit {
    override fun invoke() {
        // Skipped while service.c is true; reschedule false means the job is not retried.
        if (!service.c) {
            service.jobFinished(parameters, false)
        }
    }
}
