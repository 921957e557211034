/*
 * Runs the given InitAction each time it is posted, then reposts itself 3 seconds later until it
 * has run 10 times, counted in the shared IntRef.
 */
package app.download

import android.os.Handler
import kotlin.jvm.internal.Ref

class RetryRunnable(
    private val attempts: Ref.IntRef,
    private val check: InitAction,
    private val handler: Handler
) : Runnable {
    override fun run() {
        if (attempts.element < 10) {
            check()
            attempts.element++
            if (attempts.element < 10) {
                handler.postDelayed(this, 3000L)
            }
        }
    }
}
