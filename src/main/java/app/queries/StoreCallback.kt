/*
 * The cursor must give log_source, reason and events_dropped_count in that order; all rows are
 * grouped before any source reaches the builder, so each source goes in once with every reason.
 */
package app.queries

import android.database.Cursor
import app.builders.MetricsBuilder
import app.metrics.DropReason
import app.persistence.EventStore
import app.persistence.StoreFunction

/**
 * Reads dropped-event rows (log_source, reason, events_dropped_count) into [counts] per source, then
 * builds the client metrics with them.
 */
class StoreCallback(
    @Suppress("UNUSED_PARAMETER") store: EventStore,
    private val counts: HashMap<Any?, Any?>,
    private val builder: MetricsBuilder,
    @Suppress("UNUSED_PARAMETER") kind: Int,
) : StoreFunction<Cursor, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun apply(cursor: Cursor): Any? {
        while (cursor.moveToNext()) {
            // A reason number that matches no DropReason counts as REASON_UNKNOWN, so those events
            // are still reported.
            val reason = DropReason.values().firstOrNull { it.number == cursor.getInt(1) } ?: DropReason.REASON_UNKNOWN
            // Lists already in counts are extended, not replaced; the cast expects each value
            // there to be a mutable list of pairs.
            val list = counts.getOrPut(cursor.getString(0)) { ArrayList<Pair<DropReason, Long>>() } as MutableList<Pair<DropReason, Long>>
            list.add(reason to cursor.getLong(2))
        }
        for ((source, list) in counts) {
            builder.sourceMetrics.add(source as String to list as List<Pair<DropReason, Long>>)
        }
        return builder.build()
    }
}
