package app.queries

import android.database.Cursor
import app.builders.MetricsBuilder
import app.metrics.DropReason
import app.persistence.EventStore
import f1.n_2

/**
 * Reads dropped-event rows (log_source, reason, events_dropped_count) into [counts] per source, then
 * builds the client metrics with them.
 */
class StoreCallback(
    @Suppress("UNUSED_PARAMETER") store: EventStore,
    private val counts: HashMap<Any?, Any?>,
    private val builder: MetricsBuilder,
    @Suppress("UNUSED_PARAMETER") kind: Int,
) : n_2<Cursor, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun apply(database: Cursor): Any? {
        while (database.moveToNext()) {
            val reason = DropReason.values().firstOrNull { it.number == database.getInt(1) } ?: DropReason.REASON_UNKNOWN
            val list = counts.getOrPut(database.getString(0)) { ArrayList<Pair<DropReason, Long>>() } as MutableList<Pair<DropReason, Long>>
            list.add(reason to database.getLong(2))
        }
        for ((source, list) in counts) {
            builder.sourceMetrics.add(source as String to list as List<Pair<DropReason, Long>>)
        }
        return builder.build()
    }
}
