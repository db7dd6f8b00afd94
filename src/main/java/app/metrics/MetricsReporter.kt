package app.metrics

import app.metrics2.MetricsManager

class MetricsReporter(
    private val metricsClientController: MetricsManager
) {
    /**
     * This empty companion lets extensions be declared on MetricsReporter itself.
     */
    companion object
}
