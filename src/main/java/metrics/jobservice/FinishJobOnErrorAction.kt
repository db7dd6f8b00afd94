package metrics.jobservice

import android.app.job.JobParameters
import ru.rustore.sdk.metrics.internal.presentation.SendMetricsEventJobService

class FinishJobOnErrorAction(
    private val service: SendMetricsEventJobService,
    private val parameters: JobParameters,
) : (Throwable) -> Unit {
    /**
     * Treats failure like success: the job is finished without asking for a retry.
     */
    override fun invoke(p1: Throwable) {
        if (!service.c) {
            service.jobFinished(parameters, false)
        }
    }
}
