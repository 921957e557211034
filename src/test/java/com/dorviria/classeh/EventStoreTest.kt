/*
 * Exercises EventStore and the tasks built on it against a real SQLite database: purging events
 * past maxAge, counting and clearing dropped-event metrics, and uploading pending events per
 * transport context to a local HTTP server. The store reads time through the lambda over now, so a
 * test moves the clock by assigning now. Rows go in with raw SQL, and the server handlers un-gzip
 * each JSON body to check it.
 */
package com.dorviria.classeh

import android.database.DatabaseUtils
import app.backend.BackendConfig
import app.backend.BackendResponse
import app.download.SessionCleanupTask
import app.download.SessionTask
import app.encoding.EventBatch
import app.eventstore.EventStore
import app.metrics.DroppedEventsResult
import app.metrics.DroppedReason
import app.scheduling.StoreHolder
import app.uploads.BackendRequest
import exec.SerialExecutor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import work.ExecutorHost
import java.net.URL
import java.util.zip.GZIPInputStream

@RunWith(RobolectricTestRunner::class)
class EventStoreTest {
    private var now = 10_000_000L
    private val store = EventStore(RuntimeEnvironment.getApplication(), { now }, EventStore.Config(maxAge = 1000))
    private val db = store.openDatabase()

    private fun event(contextId: Long, source: String, time: Long) = db.execSQL(
        "INSERT INTO events (context_id, transport_name, timestamp_ms, payload) VALUES (?, ?, ?, ?)",
        arrayOf<Any>(contextId, source, time, "p$time"),
    )

    private fun number(sql: String) = DatabaseUtils.longForQuery(db, sql, null)

    @Test
    fun purgeDropsOnlyOldEventsAndTheCountsAreReadPerLogSource() {
        event(1, "a", now - 5000)
        event(1, "b", now - 2000)
        event(1, "a", now - 10)
        // Events at now - 5000 and now - 2000 exceed the 1000 ms maxAge, so two are expected gone;
        // the one 10 ms old stays.
        assertEquals(2, SessionTask(store, 10).execute())
        assertEquals(1, number("SELECT COUNT(*) FROM events"))
        now += 5000
        // After now += 5000 the remaining event is 5010 ms old and goes too.
        assertEquals(1, SessionTask(store, 10).execute())
        val result = SessionTask(store, 9).execute() as DroppedEventsResult
        val tooOld = DroppedReason.MESSAGE_TOO_OLD.number
        // Counts are keyed by transport_name: "a" lost the events from now - 5000 and now - 10,
        // and "b" lost the one from now - 2000.
        assertEquals(mapOf("a" to mapOf(tooOld to 2L), "b" to mapOf(tooOld to 1L)), result.counts)
    }

    @Test
    fun clearingEmptiesTheCountsAndStampsTheUploadTime() {
        store.recordDropped(3, DroppedReason.MESSAGE_TOO_OLD, "a")
        // now is changed before the task runs, so the stamped upload time must be this 42.
        now = 42L
        SessionTask(StoreHolder(store), 11).execute()
        assertEquals(0, number("SELECT COUNT(*) FROM log_event_dropped"))
        assertEquals(42, number("SELECT last_metrics_upload_ms FROM global_log_event_state"))
    }

    @Test
    fun eachContextWithPendingEventsIsUploadedOnce() {
        for ((id, name) in listOf(1 to "cct", 2 to "other", 3 to "idle")) {
            // Context 3 gets no events, so no batch for "idle" may reach the server.
            db.execSQL("INSERT INTO transport_contexts (_id, backend_name, priority) VALUES (?, ?, 0)", arrayOf<Any>(id, name))
        }
        event(1, "a", now)
        event(1, "a", now + 1)
        event(2, "b", now)
        val received = mutableListOf<Pair<String, Int>>()
        val server = serve {
            val batch = JSONObject(GZIPInputStream(it.requestBody).reader().readText())
            // The handler runs on the server's thread, so the list is guarded by its own lock.
            synchronized(received) { received += batch.getString("backend") to batch.getJSONArray("events").length() }
            it.reply(200, "{}")
        }
        try {
            // The lambda given to SerialExecutor runs each Runnable directly, on whichever thread
            // hands it over.
            val host = ExecutorHost(SerialExecutor { it.run() })
            host.payload = store
            host.sender = BackendRequest(URL("http://127.0.0.1:${server.address.port}/log"), "key", null, BackendConfig(), store)
            SessionCleanupTask(host, 5).run()
        } finally {
            server.stop(0)
        }
        // Sorting drops any dependence on upload order. Two events from context 1 and one from
        // context 2 are expected, and the emptied table shows that sent events were deleted.
        assertEquals(listOf("cct" to 2, "other" to 1), received.sortedBy { it.first })
        assertEquals(0, number("SELECT COUNT(*) FROM events"))
    }

    @Test
    fun sendRequestPostsGzippedJsonAndMapsTheAnswer() {
        var body = ""
        var apiKey: String? = null
        val server = serve {
            when (it.requestURI.path) {
                "/ok" -> {
                    apiKey = it.requestHeaders.getFirst("X-Goog-Api-Key")
                    body = GZIPInputStream(it.requestBody).reader().readText()
                    it.reply(200, """{"nextRequestWaitMillis": 1500}""")
                }
                "/moved" -> it.reply(302, "", "Location" to "http://localhost:8080/next")
                else -> it.reply(500)
            }
        }
        val send = { path: String ->
            val batch = EventBatch("cct", listOf(mapOf("source" to "a")))
            SessionTask(BackendConfig(), 16).sendRequest(BackendRequest(URL("http://127.0.0.1:${server.address.port}$path"), "key", batch))
        }
        try {
            // The wait hint is read from nextRequestWaitMillis in the reply body; the redirect and
            // failure replies carry none, so 0 is expected there, and the 302 must return its
            // Location header as the URL.
            assertEquals(BackendResponse(200, null, 1500), send("/ok"))
            assertEquals("key", apiKey)
            assertEquals("""{"backend":"cct","events":[{"source":"a"}]}""", body)
            assertEquals(BackendResponse(302, URL("http://localhost:8080/next"), 0), send("/moved"))
            assertEquals(BackendResponse(500, null, 0), send("/fail"))
        } finally {
            server.stop(0)
        }
    }
}
