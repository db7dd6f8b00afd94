/*
 * Implements several unrelated callbacks in one class. kind chooses the branch in onSuccess and
 * execute, and host and payload are cast to whatever that branch needs. onSuccess handles either a
 * push token (kind 0) or an app update check result. onFailure reports a failed update check.
 * apply loads a batch of stored events with their metadata as a store function over an
 * SQLiteDatabase. execute either deletes events or records dropped-event counts. The casts are
 * unchecked, so a host or payload that does not fit the kind throws ClassCastException when the
 * callback runs.
 */
package app.push.rustore

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.context.BackendContext
import app.context.EventPriority
import app.health.HealthEvents
import app.metrics.DropReason
import app.persistence.EventMetadata
import app.persistence.EventStore
import app.persistence.PersistedEvent
import app.persistence.PersistedEventImpl
import app.persistence.StoreFunction
import app.scheduling.EventUploader
import app.update.UpToDate
import app.update.UpdateAvailable
import app.update.UpdateInfo
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import ru.rustore.sdk.appupdate.model.AppUpdateInfo
import ru.rustore.sdk.core.tasks.OnFailureListener
import ru.rustore.sdk.core.tasks.OnSuccessListener
import ru.s8.price.push.RuStorePushBridge
import ru.s8.price.update.RuStoreUpdateClient

/**
 * Shared callback holder; [kind] selects which callback this instance acts as,
 * [host] and [payload] are the values that callback works with.
 */
@Suppress("UNCHECKED_CAST")
internal class RuStoreCallbacks(
    private val kind: Int,
    private val host: Any?,
    private val payload: Any?
) : OnSuccessListener<Any?>,
    OnFailureListener,
    SynchronizationGuard.CriticalSection<Any?>,
    StoreFunction<SQLiteDatabase, Any?> {

    override fun onSuccess(result: Any?) {
        when (kind) {
            0 -> {
                val token = result as String
                val context = host as Context
                // A blank token is reported as empty_token and is neither saved nor registered.
                if (token.isBlank()) {
                    HealthEvents.recordEvent(context, "push_error", "rustore_push", "empty_token", emptyMap())
                } else {
                    RuStorePushBridge.saveToken(context, token)
                    (payload as RuStorePushBridge).register(context, token)
                }
            }
            else -> {
                val info = result as AppUpdateInfo
                val callback = payload as (Any) -> Unit
                // Only availability value 2 yields UpdateAvailable, with the info cached in
                // availableUpdates under its version code. Every other value yields UpToDate.
                if (info.updateAvailability == 2) {
                    (host as RuStoreUpdateClient).availableUpdates[info.availableVersionCode] = info
                    callback(
                        UpdateAvailable(
                            UpdateInfo(
                                info.availableVersionCode,
                                info.availableVersionName,
                                info.whatsNew,
                                info.isUpdateTypeAllowed(1)
                            )
                        )
                    )
                } else {
                    callback(UpToDate)
                }
            }
        }
    }

    /**
     * Loads up to config.loadBatchSize events for the given context, tops up from the backend's
     * other priorities until that limit, then attaches metadata.
     */
    override fun apply(database: SQLiteDatabase): Any? {
        val eventStore = host as EventStore
        val config = eventStore.config
        val batchSize = config.loadBatchSize
        val transportContext = payload as BackendContext
        // The context's own priority is loaded first, so it takes the budget ahead of the other
        // priorities.
        val events = eventStore.loadEvents(database, transportContext, batchSize)
        for (priority in EventPriority.values()) {
            // Skipped because the events for this priority were already loaded above.
            if (priority != transportContext.priority()) {
                // The budget shrinks as events accumulate; for example, a loadBatchSize of 50 with
                // 30 loaded leaves 20 for the next priority.
                val remaining = config.loadBatchSize - events.size
                if (remaining <= 0) {
                    break
                }
                val builder = BackendContext.builder()
                val backendName = transportContext.backendName()
                    ?: throw NullPointerException("Null backendName")
                builder.backendName = backendName
                builder.setPriority(priority)
                // Copies the extras so the new context differs from the original only in priority.
                builder.extras = transportContext.extras()
                events.addAll(eventStore.loadEvents(database, builder.build(), remaining))
            }
        }
        val metadataByEvent = HashMap<Long, MutableSet<EventMetadata>>()
        // Builds an id list from the loaded events; for example, ids 4 and 9 give event_id IN
        // (4,9).
        val selection = StringBuilder("event_id IN (")
        for (i in 0 until events.size) {
            selection.append(events[i].id())
            if (i < events.size - 1) {
                selection.append(',')
            }
        }
        selection.append(')')
        val cursor = database.query(
            "event_metadata",
            arrayOf("event_id", "name", "value"),
            selection.toString(),
            null,
            null,
            null,
            null
        )
        try {
            // Groups the metadata rows into one set per event id.
            while (cursor.moveToNext()) {
                val eventId = cursor.getLong(0)
                var metadata = metadataByEvent[eventId]
                if (metadata == null) {
                    metadata = HashSet()
                    metadataByEvent[eventId] = metadata
                }
                metadata.add(EventMetadata(cursor.getString(1), cursor.getString(2)))
            }
        } finally {
            // Closes the cursor even if reading a row throws.
            cursor.close()
        }
        val iterator = events.listIterator()
        while (iterator.hasNext()) {
            val event = iterator.next()
            // Events without metadata rows are left exactly as they were loaded.
            if (!metadataByEvent.containsKey(event.id())) {
                continue
            }
            val eventBuilder = event.event().toBuilder()
            for (entry in metadataByEvent[event.id()]!!) {
                eventBuilder.addMetadata(entry.name, entry.value)
            }
            // Replaces the event in place, keeping list order, id and context but adding the
            // metadata.
            iterator.set(PersistedEventImpl(event.id(), event.context(), eventBuilder.build()))
        }
        return events
    }

    override fun onFailure(error: Throwable) {
        (host as RuStoreUpdateClient).onCheckFailed()
        val simpleName = error.javaClass.simpleName
        (payload as (String) -> Unit).invoke(simpleName)
    }

    /**
     * kind 3 deletes the given events; any other kind records each map entry through
     * recordDroppedEvents with INVALID_PAYLOD.
     */
    override fun execute(): Any? {
        when (kind) {
            3 -> {
                val eventStore = (host as EventUploader).eventStore as EventStore
                val events = payload as Iterable<PersistedEvent>
                // An empty collection runs no statement at all.
                if (events.iterator().hasNext()) {
                    // The ids from toIdList are joined straight into the SQL text and compiled as
                    // a single statement.
                    val statement = "DELETE FROM events WHERE _id in " + EventStore.toIdList(events)
                    eventStore.getDatabase().compileStatement(statement).execute()
                }
                return null
            }
            else -> {
                val uploader = host as EventUploader
                // Each map key is recorded together with its count, converted to Long.
                for ((key, value) in payload as HashMap<String, Int>) {
                    (uploader.metricsStore as EventStore).recordDroppedEvents(value.toLong(), DropReason.INVALID_PAYLOD, key)
                }
                return null
            }
        }
    }
}
