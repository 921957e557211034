/*
 * Folds log_event_dropped rows into a nested map of counts per log source and reason, and returns
 * that same map wrapped as a DroppedEventsResult.
 */
package app.queries

import android.database.Cursor
import app.eventstore.EventStore
import app.metrics.DroppedEventsResult
import app.tasks.TaskContext

// Maps (log_source, reason, events_dropped_count) rows into [map], grouped by log source.
class RowMapper(
    store: EventStore,
    private val map: MutableMap<Any?, Any?>,
    builder: TaskContext,
    kind: Int,
) : (Cursor) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(cursor: Cursor): Any? {
        while (cursor.moveToNext()) {
            val counts = map.getOrPut(cursor.getString(0)) { LinkedHashMap<Int, Long>() } as MutableMap<Int, Long>
            val reason = cursor.getInt(1)
            // Sums instead of overwriting, so duplicate (source, reason) rows add up: counts 2 and
            // 3 give 5.
            counts[reason] = (counts[reason] ?: 0L) + cursor.getLong(2)
        }
        return DroppedEventsResult(map as Map<String, Map<Int, Long>>)
    }
}
