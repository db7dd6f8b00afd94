package app.persistence

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.context.BackendContext
import app.metrics.DropReason
import com.google.android.datatransport.runtime.time.Clock

/**
 * The SQLite store of events waiting for upload, on [database]; [config] holds its limits and
 * [clock] tells the time, in ms.
 */
class EventStore(private val database: SQLiteDatabase, @JvmField val config: Config, @JvmField val clock: Clock) {
    /** Store limits: [loadBatchSize] is the most events one load returns, [maxEventAge] the oldest kept (ms). */
    class Config(@JvmField val loadBatchSize: Int, val maxEventAge: Long)

    /** The store's SQLite database. */
    fun getDatabase(): SQLiteDatabase = database

    /** Records [count] events dropped for [reason] on [transportName], with an Int count. */
    fun recordDroppedEvents(count: Int, reason: DropReason, transportName: String) = recordDroppedEvents(count.toLong(), reason, transportName)

    /** Loads up to [limit] events stored for [context], oldest first. */
    fun loadEvents(db: SQLiteDatabase, context: BackendContext, limit: Int): MutableList<PersistedEvent> {
        val events = ArrayList<PersistedEvent>()
        val cursor = db.rawQuery(
            "SELECT e._id, e.transport_name, e.timestamp_ms, e.uptime_ms, e.payload FROM events AS e, transport_contexts AS t" +
                " WHERE e.context_id = t._id AND t.backend_name = ? AND t.priority = ? ORDER BY e._id LIMIT ?",
            arrayOf(context.backendName(), context.priority().ordinal.toString(), limit.toString()),
        )
        cursor.use {
            while (it.moveToNext()) {
                val event = PersistedEvent.Event(it.getString(1), it.getLong(2), it.getLong(3), it.getBlob(4), emptyMap())
                events.add(PersistedEventImpl(it.getLong(0), context, event))
            }
        }
        return events
    }

    /** Adds [count] dropped events of [transportName] for [reason] to the dropped-event counters. */
    fun recordDroppedEvents(count: Long, reason: DropReason, transportName: String) {
        val updated = database.compileStatement(
            "UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? WHERE log_source = ? AND reason = ?"
        ).run {
            bindLong(1, count)
            bindString(2, transportName)
            bindLong(3, reason.number.toLong())
            executeUpdateDelete()
        }
        if (updated == 0) {
            database.insert("log_event_dropped", null, ContentValues().apply {
                put("log_source", transportName)
                put("reason", reason.number)
                put("events_dropped_count", count)
            })
        }
    }

    companion object {
        /** Applies [step] to [cursor] and closes it, whatever happens. */
        @JvmStatic
        fun <T> tryWithCursor(cursor: Cursor, step: StoreFunction<Cursor, T>): T = cursor.use { step.apply(it) }

        /** The ids of [events] as an SQL list, e.g. "(1,2)". */
        @JvmStatic
        fun toIdList(events: Iterable<PersistedEvent>): String = events.joinToString(",", "(", ")") { it.id().toString() }
    }
}
