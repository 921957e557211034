/*
 * Runs one of two jobs picked by the action code: code 0 sweeps a DownloadBridge's sessions, and
 * any other code queues a SessionTask with code 12 on an ExecutorHost's executor.
 */
package app.download

import android.util.Log

import work.ExecutorHost

class SessionCleanupTask(
    @JvmField val target: Any,
    @JvmField val action: Int,
) : Runnable {

    override fun run() {
        when (action) {
            0 -> {
                val bridge = target as DownloadBridge
                val now = System.currentTimeMillis()
                // Sessions older than ten minutes are closed and dropped, then the check is rescheduled.
                val staleIds = bridge.sessions.entries.filter { now - it.value.createdAt > 600000L }.map { it.key }
                // Ids are gathered before removal so the map is not changed while its entries are
                // filtered.
                for (sessionId in staleIds) {
                    bridge.sessions.remove(sessionId)?.let {
                        try {
                            // A failed close is ignored so the remaining stale sessions are still
                            // removed.
                            it.out.close()
                        } catch (ignored: Throwable) {
                        }
                        Log.w("BlobDownload", "Cleaned up stale session: $sessionId")
                    }
                }
                bridge.handler.postDelayed(SessionCleanupTask(bridge, 0), 600000L)
            }
            else -> {
                val host = target as ExecutorHost
                host.executor.execute(SessionTask(host, 12))
            }
        }
    }
}
