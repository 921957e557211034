package app.download

import android.database.Cursor
import app.transport.PersistedContext

// Maps (_id, backend_name, priority, extras) rows of transport_contexts into PersistedContexts.
class ContextMapper(private val kind: Int) : (Cursor) -> Any? {
    override fun invoke(cursor: Cursor): Any? {
        val contexts = ArrayList<PersistedContext>()
        while (cursor.moveToNext()) {
            contexts += PersistedContext(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3))
        }
        return contexts
    }
}
