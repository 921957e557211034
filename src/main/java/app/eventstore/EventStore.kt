/*
 * Keeps events waiting for upload in the SQLite file events.db at schema version 1, along with the
 * transport contexts they belong to and per-source counts of dropped events. Callers reach the
 * tables through openDatabase. Readers map query cursors through readCursor, which closes each
 * cursor once it is mapped. clock stamps the metrics-state row when the database is created, and
 * config carries a maximum event age.
 */
package app.eventstore

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.metrics.DroppedReason

// SQLite store of events waiting for upload, their transport contexts and dropped-event counts.
class EventStore(
    context: Context,
    val clock: Clock = Clock { System.currentTimeMillis() },
    val config: Config = Config(),
) : SQLiteOpenHelper(context, "events.db", null, 1) {

    fun interface Clock {
        fun now(): Long
    }

    // 7 days × 24 h × 60 min × 60 s × 1000 = 604,800,000 ms.
    data class Config(val maxAge: Long = 7 * 24 * 60 * 60 * 1000L)

    fun openDatabase(): SQLiteDatabase = writableDatabase

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL, extras TEXT)")
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL, transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL, payload TEXT)")
        // The composite primary key allows only one row per log source and reason, which
        // recordDropped relies on when it updates in place.
        db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))")
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)")
        // The state table gets its single row at creation, so the last metrics upload time starts
        // at the moment the database was made.
        db.execSQL("INSERT INTO global_log_event_state (last_metrics_upload_ms) VALUES (?)", arrayOf<Any>(clock.now()))
    }

    // With the version fixed at 1 there are no upgrade steps to run.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    // Adds count to the (logSource, reason) row. It tries an update first and inserts a row only
    // when none matched, so repeated drops accumulate: 3 and then 2 for the same pair leaves 5.
    fun recordDropped(count: Int, reason: DroppedReason, logSource: String) {
        val database = openDatabase()
        val update = database.compileStatement(
            "UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? WHERE log_source = ? AND reason = ?",
        )
        update.bindLong(1, count.toLong())
        update.bindString(2, logSource)
        update.bindLong(3, reason.number.toLong())
        if (update.executeUpdateDelete() == 0) {
            database.insertOrThrow("log_event_dropped", null, ContentValues().apply {
                put("log_source", logSource)
                put("reason", reason.number)
                put("events_dropped_count", count)
            })
        }
    }

    companion object {
        // Maps the cursor with [mapper] and closes it.
        fun readCursor(cursor: Cursor, mapper: (Cursor) -> Any?): Any? = cursor.use(mapper)
    }
}
