/*
 * Fields are set in any order, then build hands all four to ClientMetrics as they stand;
 * sourceMetrics starts as an empty list.
 */
package app.builders

import app.metrics.ClientMetrics
import app.metrics.DropReason

/**
 * Collects the parts of a [ClientMetrics].
 */
class MetricsBuilder {
    var timeWindow: Any? = null
    var sourceMetrics: MutableList<Pair<String, List<Pair<DropReason, Long>>>> = ArrayList()
    var storageMetrics: Any? = null
    var appNamespace = ""

    fun build() = ClientMetrics(timeWindow, sourceMetrics, storageMetrics, appNamespace)
}
