/*
 * Queues tasks and hands them to the wrapped executor one after another, so no two run at the same
 * time even when that executor is a pool.
 */
package exec

import android.util.Log
import app.sync.GuardedTask
import java.util.ArrayDeque
import java.util.concurrent.Executor

// Runs GuardedTasks on [executor] one at a time, in the order they were given.
class SerialExecutor(private val executor: Executor) {
    private val queue = ArrayDeque<GuardedTask>()
    private var running = false

    @Synchronized
    fun execute(task: GuardedTask) {
        queue.add(task)
        if (!running) runNext()
    }

    @Synchronized
    private fun runNext() {
        val task = queue.poll()
        // running stays true from one task to the next and drops to false only when the queue is
        // empty, so execute starts a new chain only then.
        running = task != null
        if (task == null) return
        executor.execute {
            try {
                task.execute()
            } catch (e: Exception) {
                Log.e("SerialExecutor", "Task failed", e)
            } finally {
                // The next task is chained from finally, so a failing task doesn't stall the
                // queue.
                runNext()
            }
        }
    }
}
