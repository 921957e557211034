/*
 * Serves as one adapter object for many callback interfaces, with behavior chosen by the wrapped
 * target and by kind. Completion, success, failure and image-listener callbacks each cast target
 * to one fixed type and forward to it. Activity results go to a permission holder, a result holder
 * or the file chooser depending on kind. execute runs event-store jobs inside database
 * transactions, and sendRequest posts a gzipped JSON batch over HTTP and turns the reply into a
 * BackendResponse.
 */
package app.download

import android.database.Cursor
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import app.backend.BackendConfig
import app.backend.BackendResponse
import app.encoding.BackendResponseParser
import app.encoding.EventBatch
import app.eventstore.EventStore
import app.location.LocationCallback
import app.logging.LogUtil
import app.metrics.DroppedEventsResult
import app.metrics.DroppedReason
import app.permissions.ResultHolder
import app.queries.RowMapper
import app.scheduling.StoreHolder
import app.sync.GuardedTask
import app.tasks.TaskContext
import app.transport.PersistedContext
import app.uploads.BackendRequest
import app.webbridge.ResultCallback
import coil.EventListener
import coil.request.ImageRequest
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.encoders.EncodingException
import com.dorviria.classeh.ui.FileChooserHandler
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

class SessionTask(
    private val target: Any,
    private val kind: Int,
) : OnCompleteListener<Any?>,
    ActivityResultCallback<Any?>,
    OnSuccessListener<Any?>,
    OnFailureListener,
    EventListener.Factory,
    GuardedTask {
    /**
     * Returns the same wrapped listener for every image request, so all requests share one
     * instance.
     */
    override fun create(request: ImageRequest): EventListener = target as EventListener

    override fun onFailure(e: Exception) {
        (target as LocationCallback).invoke(e)
    }

    override fun onSuccess(result: Any?) {
        (target as ResultCallback).invoke(result)
    }

    /**
     * A failed task logs its exception and passes null on, so ActivityActions only logs that no
     * token is available.
     */
    override fun onComplete(task: Task<Any?>) {
        val actions = target as ActivityActions
        val token = if (task.isSuccessful) task.result as String? else null
        if (!task.isSuccessful) {
            android.util.Log.w("MainActivity", "Fetching FCM token failed", task.exception)
        }
        actions.invoke(token)
    }

    /**
     * Each holder's callback is cleared after one call so a later result cannot reach a stale
     * callback. If no callback is pending, the result is dropped and the field is still reset.
     */
    override fun onActivityResult(result: Any?) {
        when (kind) {
            1 -> {
                val holder = target as PermissionHolder
                val granted = result as Boolean
                val callback = holder.callback
                callback?.invoke(granted)
                holder.callback = null
            }

            4 -> {
                val holder = target as ResultHolder
                val map = result as Map<*, *>
                val callback = holder.callback
                callback?.invoke(map)
                holder.callback = null
            }

            else -> {
                // Every kind other than 1 and 4 reaches the file chooser, so result must then be
                // an ActivityResult.
                FileChooserHandler.onFileChooserResult(target as FileChooserHandler, result as ActivityResult)
            }
        }
    }

    /**
     * Each job commits only if it reaches setTransactionSuccessful. An exception leaves that step
     * out, and endTransaction in finally rolls the work back.
     */
    override fun execute(): Any? = when (kind) {
        9 -> {
            val store = target as EventStore
            // A fresh TaskContext with an empty payload list and blank token goes to RowMapper
            // along with an empty map and the store. The value readCursor returns must be a
            // DroppedEventsResult, or the cast throws.
            val builder = TaskContext(7)
            builder.extra = null
            builder.payload = ArrayList<Any?>()
            builder.sender = null
            builder.token = ""
            val map = HashMap<Any?, Any?>()
            val database = store.openDatabase()
            database.beginTransaction()
            try {
                val result = EventStore.readCursor(
                    database.rawQuery(
                        "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                        arrayOf(),
                    ),
                    RowMapper(store, map, builder, 3),
                ) as DroppedEventsResult
                database.setTransactionSuccessful()
                result
            } finally {
                database.endTransaction()
            }
        }

        10 -> {
            val store = target as EventStore
            // Example: now 1,000,000 ms and maxAge 600,000 give a cutoff of 400,000. An event at
            // 399,999 is purged and one at 400,000 stays.
            val cutoff = store.clock.now() - store.config.maxAge
            val database = store.openDatabase()
            database.beginTransaction()
            try {
                val args = arrayOf<String?>(cutoff.toString())
                val cursor: Cursor = database.rawQuery(
                    "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                    args,
                )
                // Counts are read before the delete because the rows are gone afterwards. The
                // cursor is closed even if recording throws.
                try {
                    while (cursor.moveToNext()) {
                        val count = cursor.getInt(0)
                        // Here reason holds transport_name, not a drop reason; the recorded reason
                        // is always MESSAGE_TOO_OLD.
                        val reason = cursor.getString(1)
                        store.recordDropped(count, DroppedReason.MESSAGE_TOO_OLD, reason)
                    }
                } finally {
                    cursor.close()
                }
                val result = database.delete("events", "timestamp_ms < ?", args)
                database.setTransactionSuccessful()
                result
            } finally {
                database.endTransaction()
            }
        }

        11 -> {
            val store = (target as StoreHolder).store
            val database = store.openDatabase()
            database.beginTransaction()
            try {
                // Clearing the dropped counts and stamping the upload time share one transaction,
                // so both apply or neither does.
                database.compileStatement("DELETE FROM log_event_dropped").execute()
                database.compileStatement(
                    "UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.now(),
                ).execute()
                database.setTransactionSuccessful()
                null
            } finally {
                database.endTransaction()
            }
        }

        else -> {
            // In this branch target is a TaskContext whose payload is the EventStore and whose
            // sender is the BackendRequest.
            val context = target as TaskContext
            val database = (context.payload as EventStore).openDatabase()
            database.beginTransaction()
            val list = try {
                val contexts = EventStore.readCursor(
                    database.rawQuery(
                        "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                        arrayOf(),
                    ),
                    ContextMapper(18),
                )
                database.setTransactionSuccessful()
                @Suppress("UNCHECKED_CAST")
                contexts as List<PersistedContext>
            } finally {
                database.endTransaction()
            }
            // Uploads run after the read transaction has ended.
            list.forEach { persistedContext ->
                (context.sender as BackendRequest).upload(persistedContext, 1, false)
            }
            null
        }
    }

    /**
     * Turns every outcome of opening and writing into a BackendResponse. An IOException from
     * reading the status or body is not caught and reaches the caller.
     */
    @Throws(IOException::class)
    fun sendRequest(request: BackendRequest): BackendResponse {
        val config = target as BackendConfig
        val url = request.url
        if (android.util.Log.isLoggable(LogUtil.tag("CctTransportBackend"), android.util.Log.INFO)) {
            String.format("Making request to: %s", url)
        }
        val connection = url.openConnection() as HttpURLConnection
        connection.setConnectTimeout(30000)
        connection.setReadTimeout(config.readTimeout)
        connection.setDoOutput(true)
        // Redirects are not followed. A 301, 302 or 307 instead returns its Location header as a
        // URL.
        connection.setInstanceFollowRedirects(false)
        connection.setRequestMethod("POST")
        connection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        request.apiKey?.let {
            connection.setRequestProperty("X-Goog-Api-Key", it)
        }
        try {
            // The body is gzipped as it is written, matching the Content-Encoding header. Closing
            // both streams finishes the gzip trailer before the status is read.
            connection.getOutputStream().use { outputStream ->
                java.util.zip.GZIPOutputStream(outputStream).use { gzipOutputStream ->
                    config.encoder.encode(
                        request.payload as EventBatch,
                        BufferedWriter(OutputStreamWriter(gzipOutputStream)),
                    )
                }
            }
        } catch (e: java.net.ConnectException) {
            // Connection failures map to 500 and write failures to 400. Each returns no redirect
            // URL and 0 as the next-request delay.
            LogUtil.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return BackendResponse(500, null, 0L)
        } catch (e: java.net.UnknownHostException) {
            LogUtil.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return BackendResponse(500, null, 0L)
        } catch (e: EncodingException) {
            LogUtil.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return BackendResponse(400, null, 0L)
        } catch (e: IOException) {
            // This catch must stay last, because ConnectException and UnknownHostException are
            // IOExceptions and would otherwise be reported as 400.
            LogUtil.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return BackendResponse(400, null, 0L)
        }
        val responseCode = connection.getResponseCode()
        if (android.util.Log.isLoggable(LogUtil.tag("CctTransportBackend"), android.util.Log.INFO)) {
            String.format("Status Code: %d", responseCode)
        }
        LogUtil.debug("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"))
        LogUtil.debug("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"))
        // 301, 302 and 307 give a redirect URL with delay 0. Any other non-200 code, such as 404,
        // gives only the code. A 200 reply has its body parsed for nextRequestMs.
        return if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            BackendResponse(responseCode, URL(connection.getHeaderField("Location")), 0L)
        } else if (responseCode != 200) {
            BackendResponse(responseCode, null, 0L)
        } else {
            connection.getInputStream().use { inputStream ->
                var responseStream: InputStream = inputStream
                // The reply is unzipped only when the server labels it gzip, even though gzip is
                // always accepted.
                if ("gzip" == connection.getHeaderField("Content-Encoding")) {
                    responseStream = java.util.zip.GZIPInputStream(responseStream)
                }
                responseStream.use { stream ->
                    BackendResponseParser.parse(
                        BufferedReader(InputStreamReader(stream)),
                    ).nextRequestMs.let { BackendResponse(responseCode, null, it) }
                }
            }
        }
    }
}
