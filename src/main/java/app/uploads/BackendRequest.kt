/*
 * Uploads one transport context's stored events to the backend and follows redirects. upload reads
 * the context's rows in _id order and sends them as one EventBatch through SessionTask. On HTTP
 * 200 it deletes what was sent. On any other status that carries a redirect, it retries against
 * the new URL.
 */
package app.uploads

import android.database.Cursor
import app.backend.BackendConfig
import app.backend.BackendResponse
import app.download.SessionTask
import app.encoding.EventBatch
import app.eventstore.EventStore
import app.transport.PersistedContext
import java.net.URL

// A POST of [payload] to the backend at [url]; as an upload task's sender it uploads each
// context's pending events from [store] and deletes them once the backend took them.
class BackendRequest(
    val url: URL,
    val apiKey: String?,
    val payload: EventBatch?,
    private val config: BackendConfig? = null,
    private val store: EventStore? = null,
) {
    fun upload(context: PersistedContext, attempt: Int, force: Boolean): BackendResponse {
        val database = store!!.openDatabase()
        var lastId = 0L
        val events = EventStore.readCursor(
            database.rawQuery(
                "SELECT _id, transport_name, timestamp_ms, payload FROM events WHERE context_id = ? ORDER BY _id",
                arrayOf(context.id.toString()),
            ),
        ) { cursor: Cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    // Rows come in ascending _id, so lastId ends as the highest id sent. It stays
                    // 0 when the context has no rows.
                    lastId = cursor.getLong(0)
                    add(mapOf("source" to cursor.getString(1), "timestampMs" to cursor.getLong(2), "payload" to cursor.getString(3)))
                }
            }
        } as List<*>
        val response = SessionTask(config!!, 16).sendRequest(BackendRequest(url, apiKey, EventBatch(context.backendName, events)))
        val redirect = response.redirect
        if (response.code == 200) {
            // Deletes only up to lastId, so events stored after the read remain for the next
            // upload.
            database.delete("events", "context_id = ? AND _id <= ?", arrayOf(context.id.toString(), lastId.toString()))
        } else if (redirect != null && attempt < MAX_ATTEMPTS) {
            // The retry keeps the same store, config and key but has no payload. With MAX_ATTEMPTS
            // at 3, a call starting at attempt 0 follows at most three redirects (attempts 0, 1
            // and 2 each pass the check).
            return BackendRequest(redirect, apiKey, null, config, store).upload(context, attempt + 1, force)
        }
        return response
    }

    private companion object {
        const val MAX_ATTEMPTS = 3
    }
}
