package app.download

import android.util.Log

import androidx.compose.material.ripple.RippleHostView
import androidx.compose.ui.contentcapture.AndroidContentCaptureManager
import androidx.compose.ui.text.input.TextInputServiceAndroid

import com.google.firebase.installations.FirebaseInstallations

import exec.SerialExecutor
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
                val iterator = bridge.sessions.entries.filter { now - it.value.createdAt > 600000L }.map { it.key }
                for (sessionId in iterator) {
                    bridge.sessions.remove(sessionId)?.let {
                        try {
                            it.out.close()
                        } catch (ignored: Throwable) {
                        }
                        Log.w("BlobDownload", "Cleaned up stale session: $sessionId")
                    }
                }
                bridge.handler.postDelayed(SessionCleanupTask(bridge, 0), 600000L)
            }
            1 -> RippleHostView.a(target as RippleHostView)
            2 -> AndroidContentCaptureManager.a(target as AndroidContentCaptureManager)
            3 -> TextInputServiceAndroid.a(target as TextInputServiceAndroid)
            4 -> FirebaseInstallations.d(target as FirebaseInstallations)
            else -> {
                val host = target as ExecutorHost
                (host.executor as SerialExecutor).execute(SessionTask(host, 12))
            }
        }
    }
}
