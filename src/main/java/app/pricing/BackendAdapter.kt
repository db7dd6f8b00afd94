/*
 * Adapts one target object to several unrelated callback interfaces. Each override casts target to
 * the type that callback needs, so a BackendAdapter only works for the interface its target
 * matches; any other call throws ClassCastException. sendRequest posts a gzip-compressed JSON
 * batch through HttpURLConnection and turns the outcome into an HttpResponse. execute runs one of
 * four SQLite transactions on the event store, chosen by kind.
 */
package app.pricing

import accessibility.screen.ControllerFlagAction
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import app.builders.CursorMapper
import app.builders.MetricsBuilder
import app.common.AppUtils
import app.context.BackendContext
import app.encoding.EncodingException
import app.json.JsonEncoderConfig
import app.json.JsonWriterContext
import app.metrics.ClientMetrics
import app.metrics.DropReason
import app.payload.BatchedRequest
import app.payload.LogResponse
import app.persistence.EventStore
import app.queries.StoreCallback
import app.scheduling.MetricsUploader
import app.scheduling.StartupScheduler
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import app.support.EncoderHolder
import app.transport.HttpRequest
import app.transport.HttpResponse
import app.transport.UploadBackend
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import app.stream.TaggedHolder
import app.future.CompletionListener
import app.future.FailureCallback
import app.support.ItemCallback
import app.update.UpdateOutcome
import app.update.UpdateUnavailable
import com.google.android.material.chip.ChipGroup.OnCheckedStateChangeListener
import com.google.android.material.chip.ChipGroup
import java.util.concurrent.CountDownLatch
import okhttp3.Call
import okhttp3.EventListener
import ru.s8.price.R
import ru.s8.price.history.OrderHistoryActivity

/**
 * target's expected type depends on which method is called. kind is read only by execute, where
 * 17, 18 and 19 pick a branch and any other value falls through to the startup-scheduling branch.
 */
class BackendAdapter(val target: Any, val kind: Int) :
    // Shared implementation of several callback interfaces; kind selects the behaviour of execute().
    ItemCallback,
    CompletionListener,
    EventListener.Factory,
    FailureCallback,
    OnCheckedStateChangeListener,
    SynchronizationGuard.CriticalSection<Any?>,
    Toolbar.OnMenuItemClickListener {

    /**
     * A non-Int value throws ClassCastException before the action runs; otherwise the value is
     * ignored and the action is invoked.
     */
    override fun onBindViewHolder(value: Any?) {
        value as Int
        (target as ControllerFlagAction).invoke()
    }

    /**
     * Only the exception's simple class name reaches the outcome, so an IOException becomes
     * UpdateUnavailable("IOException"); the message and stack trace are dropped.
     */
    override fun invoke(error: Throwable) {
        (target as UpdateOutcome).invoke(UpdateUnavailable(error.javaClass.simpleName))
    }

    /**
     * Every call gets the same target listener instance, so any state it keeps is shared across
     * all calls.
     */
    override fun create(call: Call): EventListener { return target as EventListener }

    override fun onCheckedChanged(chip: ChipGroup, checkedIds: List<Int>) {
            // Only the first checked id counts; any further ids in the list are ignored.
            val checkedId = checkedIds.firstOrNull()
            val activity = target as OrderHistoryActivity
            // Falls back to the "all" chip when no chip is selected.
            activity.selectedFactFilter = (checkedId
                ?: R.id.fact_all)
            // Runs after the filter is stored so the refreshed screen reflects the new choice.
            activity.updateUi()
    }

    @Throws(IOException::class)
    fun sendRequest(request: HttpRequest): HttpResponse {
        val backend = target as UploadBackend
        val tag = "CctTransportBackend"
        val loggable = Log.isLoggable("TRuntime.$tag", 4)
        val url = request.url as URL
        if (loggable) {
            // The formatted message is not used.
            String.format("Making request to: %s", url)
        }
        val httpURLConnection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30 s, while the read timeout comes from the backend.
        httpURLConnection.setConnectTimeout(30000)
        httpURLConnection.setReadTimeout(backend.readTimeout)
        // Output must be enabled to send a body. Redirects are not followed, so 301, 302 and 307
        // reach the caller along with their Location.
        httpURLConnection.setDoOutput(true)
        httpURLConnection.setInstanceFollowRedirects(false)
        httpURLConnection.setRequestMethod("POST")
        httpURLConnection.setRequestProperty("User-Agent", "datatransport/3.1.8 android/")
        // Declares gzip because the body is written through the GZIPOutputStream below.
        httpURLConnection.setRequestProperty("Content-Encoding", "gzip")
        httpURLConnection.setRequestProperty("Content-Type", "application/json")
        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = request.apiKey as String?
        if (apiKey != null) {
            // The key header is only added when the request carries one.
            httpURLConnection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        // The nested try blocks close the inner stream before the outer one. A failure while
        // closing is attached as suppressed to the original error, which is then rethrown.
        try {
            val outputStream = httpURLConnection.getOutputStream()
            try {
                val gZIPOutputStream = GZIPOutputStream(outputStream)
                try {
                    val encoder: EncoderHolder = backend.encoder
                    val body = request.body as BatchedRequest
                    val writer = BufferedWriter(OutputStreamWriter(gZIPOutputStream))
                    val config = encoder.config as JsonEncoderConfig
                    val context = JsonWriterContext(writer, config.objectEncoders, config.valueEncoders, config.fallbackEncoder, config.ignoreNulls)
                    context.add(body)
                    // close ends the JSON document, and flush pushes the BufferedWriter's pending
                    // characters into the gzip stream. The writer itself is never closed, so
                    // without the flush the tail of the body would be lost when gzip is closed.
                    context.close()
                    context.writer.flush()
                } catch (e: Throwable) { try { gZIPOutputStream.close() } catch (closeError: Throwable) { e.addSuppressed(closeError) }; throw e }
                // Closing the gzip stream writes its trailer; this must happen before the
                // connection stream is closed and the response is read.
                gZIPOutputStream.close()
            } catch (e: Throwable) {
                if (outputStream != null) { try { outputStream.close() } catch (closeError: Throwable) { e.addSuppressed(closeError) } }
                throw e
            }
            if (outputStream != null) outputStream.close()
        } catch (e: ConnectException) { AppUtils.logError(tag, "Couldn't open connection, returning with 500", e); return HttpResponse(500, null, 0L)
        } catch (e: UnknownHostException) { AppUtils.logError(tag, "Couldn't open connection, returning with 500", e); return HttpResponse(500, null, 0L)
        } catch (e: EncodingException) { AppUtils.logError(tag, "Couldn't encode request, returning with 400", e); return HttpResponse(400, null, 0L)
        } catch (e: IOException) { AppUtils.logError(tag, "Couldn't encode request, returning with 400", e); return HttpResponse(400, null, 0L) }
        // This sits outside the try, so an IOException here propagates to the caller.
        val responseCode = httpURLConnection.getResponseCode()
        if (Log.isLoggable("TRuntime.$tag", 4)) {
            // The formatted message is not used.
            String.format("Status Code: %d", responseCode)
        }
        AppUtils.logDebug(httpURLConnection.getHeaderField("Content-Type"), tag, "Content-Type: %s")
        AppUtils.logDebug(httpURLConnection.getHeaderField("Content-Encoding"), tag, "Content-Encoding: %s")
        // The redirect target is taken from the Location header; the body is not read.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            return HttpResponse(responseCode, URL(httpURLConnection.getHeaderField("Location")), 0L)
        }
        // Any other non-200 code, for example 404 or 503, is returned with no redirect and a zero
        // wait.
        if (responseCode != 200) return HttpResponse(responseCode, null, 0L)
        val inputStream = httpURLConnection.getInputStream()
        val response = try {
            // The body is only decompressed when the server says it is gzip; otherwise it is read
            // as is.
            val bodyStream: InputStream = if ("gzip" == httpURLConnection.getHeaderField("Content-Encoding")) GZIPInputStream(inputStream) else inputStream
            val result = try {
                // Only nextRequestWaitMillis is kept from the parsed response.
                HttpResponse(responseCode, null, LogResponse.parse(BufferedReader(InputStreamReader(bodyStream))).nextRequestWaitMillis)
            } catch (e: Throwable) {
                if (bodyStream != null) { try { bodyStream.close() } catch (closeError: Throwable) { e.addSuppressed(closeError) } }
                throw e
            }
            if (bodyStream != null) bodyStream.close()
            result
        } catch (e: Throwable) {
            if (inputStream != null) { try { inputStream.close() } catch (closeError: Throwable) { e.addSuppressed(closeError) } }
            throw e
        }
        if (inputStream != null) inputStream.close()
        return response
    }

    @Suppress("UNCHECKED_CAST")
    override fun execute(): Any? {
        when (this.kind) {
            17 -> {
                val store = target as EventStore
                // Starts with empty source metrics; StoreCallback fills them from the map and
                // builder while walking the cursor of dropped-event rows, and the result is
                // returned as ClientMetrics.
                val builder = MetricsBuilder()
                builder.timeWindow = null
                builder.sourceMetrics = ArrayList()
                builder.storageMetrics = null
                builder.appNamespace = ""
                val map = HashMap<Any?, Any?>()
                val database: SQLiteDatabase = store.getDatabase()
                database.beginTransaction()
                val metrics = try {
                    val result = EventStore.tryWithCursor(database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", arrayOf<String>()), StoreCallback(store, map, builder, 3)) as ClientMetrics
                    database.setTransactionSuccessful()
                    result
                } finally {
                    database.endTransaction()
                }
                return metrics
            }
            18 -> {
                val store = target as EventStore
                // Events strictly older than maxEventAge are removed. For example, with the clock
                // at 1,000,000 ms and a max age of 600,000 ms, the cutoff is 400,000; an event at
                // exactly 400,000 is kept.
                val cutoff = store.clock.getTime() - store.config.maxEventAge
                val database: SQLiteDatabase = store.getDatabase()
                database.beginTransaction()
                val deleted = try {
                    val args = arrayOf(cutoff.toString())
                    // Counts per transport are recorded as MESSAGE_TOO_OLD drops before the rows
                    // go. The same args are used for the delete, so within the transaction the
                    // counted set and the deleted set match.
                    val cursor: Cursor = database.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name", args)
                    try {
                        while (cursor.moveToNext()) {
                            val count = cursor.getInt(0)
                            val transportName = cursor.getString(1)
                            store.recordDroppedEvents(count, DropReason.MESSAGE_TOO_OLD, transportName)
                        }
                    } finally {
                        cursor.close()
                    }
                    // The branch returns the number of deleted event rows.
                    val result = database.delete("events", "timestamp_ms < ?", args)
                    database.setTransactionSuccessful()
                    result
                } finally {
                    database.endTransaction()
                }
                return deleted
            }
            19 -> {
                // Clearing the drop counters and stamping the upload time happen in one
                // transaction, so either both take effect or neither does.
                val store = (target as MetricsUploader).eventStore as EventStore
                val database = store.getDatabase()
                database.beginTransaction()
                try {
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.getTime()).execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return null
            }
            else -> {
                // Covers every kind other than 17, 18 and 19.
                val scheduler = target as StartupScheduler
                val database = (scheduler.store as EventStore).getDatabase()
                database.beginTransaction()
                val list = try {
                    // Lists each transport context that still has at least one stored event,
                    // without duplicates.
                    val list = EventStore.tryWithCursor(database.rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", arrayOf<String>()), CursorMapper(16)) as List<BackendContext>
                    database.setTransactionSuccessful()
                    list
                } finally {
                    database.endTransaction()
                }
                // Scheduling starts only after the transaction has ended, so the work scheduler is
                // never called while the database transaction is open.
                for (context in list) {
                    scheduler.workScheduler.schedule(context, 1)
                }
                return null
            }
        }
    }

    /**
     * The error is ignored; the latch is counted down, releasing one waiter.
     */
    override fun onComplete(error: Throwable?) {
        (target as CountDownLatch).countDown()
    }

    /** The main toolbar's menu: TaggedHolder.openToolbarItem opens the chosen screen from target. */
    override fun onMenuItemClick(item: MenuItem): Boolean = TaggedHolder.openToolbarItem(this, item)
}
