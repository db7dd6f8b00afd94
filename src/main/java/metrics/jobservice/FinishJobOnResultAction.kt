package metrics.jobservice

import android.app.job.JobParameters
import ru.rustore.sdk.metrics.internal.presentation.SendMetricsEventJobService

class FinishJobOnResultAction(
    private val service: SendMetricsEventJobService,
    private val parameters: JobParameters,
) : (Unit) -> Unit {
    /**
     * Ends the job on a result without a retry, unless service.c is true.
     */
    override fun invoke(p1: Unit) {
        if (!service.c) {
            service.jobFinished(parameters, false)
        }
    }
}
