/*
 * Checks how MainActivity's WebView download listener and download handler save files. Plain and
 * APK URLs are queued with DownloadManager, blob URLs are handed back to the page as a script, and
 * Base64 chunks from the page are streamed through a MediaStore row. Results are read through
 * Robolectric shadows of DownloadManager, ContentResolver and Toast. The last test runs
 * SessionCleanupTask directly on the handler's sessions map.
 */
package com.dorviria.classeh

import android.app.DownloadManager
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import app.download.Session
import app.download.SessionCleanupTask
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own started
     * activity and empty shadows.
     */
    private val activity = startMain()

    @Test
    fun fileAndApkDownloadsAreEnqueuedIntoDownloads() {
        val listener = activity.web().downloadListener
        // The file name is expected to come from the quoted filename in the Content-Disposition
        // argument, and the user-agent argument must come back as a User-Agent request header.
        listener.onDownloadStart("http://localhost:8080/files/report.pdf", "TestAgent", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        // There is no disposition and the MIME type is generic, so the .apk in the path must make
        // this an APK request; its saved name must end in .apk, not in the query string.
        listener.onDownloadStart("http://localhost:8080/app.apk?v=2", "TestAgent", null, "application/octet-stream", 10)
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(2, manager.requestCount)
        val file = shadowOf(manager.getRequest(0))
        assertTrue(file.destination.toString(), file.destination.toString().endsWith("/Download/report.pdf"))
        assertTrue(file.requestHeaders.any { it.first == "User-Agent" && it.second == "TestAgent" })
        val apk = shadowOf(manager.getRequest(1))
        assertEquals("application/vnd.android.package-archive", apk.mimeType)
        assertTrue(apk.destination.toString(), apk.destination.toString().endsWith(".apk"))
    }

    @Test
    fun blobDownloadRunsTheStreamingScriptInThePage() {
        activity.web().downloadListener.onDownloadStart("blob:http://localhost:8080/abc", null, null, "text/plain", 3)
        // The script is expected only after the main looper has run its queued tasks.
        idle()
        val script = activity.web().lastEvaluatedJavascript
        assertTrue(script.contains(JSONObject.quote("blob:http://localhost:8080/abc")))
        assertTrue(script.contains("AndroidDownload.startWithDetection") && script.contains("AndroidDownload.finish"))
    }

    @Test
    fun sessionWritesEveryChunkAndClearsPending() {
        val resolver = shadowOf(activity.contentResolver)
        val out = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), out)
        val bridge = activity.downloadHandler
        // The Base64 sample given here must not reach the file: after "hel", "hello " and "world"
        // the stream must hold exactly "hello world", so only write chunks are saved.
        val id = bridge.startWithDetection("notes.txt", "text/plain", Base64.encodeToString("hel".toByteArray(), Base64.NO_WRAP))
        bridge.write(id, Base64.encodeToString("hello ".toByteArray(), Base64.NO_WRAP))
        bridge.write(id, Base64.encodeToString("world".toByteArray(), Base64.NO_WRAP))
        bridge.finish(id)
        assertArrayEquals("hello world".toByteArray(), out.toByteArray())
        // Exactly one insert is expected, with IS_PENDING 1, and exactly one update at finish,
        // setting it to 0.
        assertEquals(1, resolver.insertStatements.single().contentValues.getAsInteger(MediaStore.Downloads.IS_PENDING))
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.Downloads.IS_PENDING))
    }

    @Test
    fun savingAnEmptyFileToastsTheFailure() {
        activity.downloadHandler.saveFile("empty.txt", "", "text/plain")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("(داده\u200cی فایل خالی بود)"))
        assertTrue(shadowOf(activity.contentResolver).insertStatements.isEmpty())
    }

    @Test
    fun cleanupClosesOnlySessionsOlderThanTenMinutes() {
        val bridge = activity.downloadHandler
        var closed = false
        val stale = object : ByteArrayOutputStream() {
            override fun close() { closed = true }
        }
        // 11 * 60 * 1000 = 660000 ms, past the ten minutes (600000 ms) the test name sets as the
        // limit; the fresh session leaves its fourth argument at the default.
        bridge.sessions["stale"] = Session(null, stale, false, System.currentTimeMillis() - 11 * 60 * 1000L)
        bridge.sessions["fresh"] = Session(null, ByteArrayOutputStream(), false)
        SessionCleanupTask(bridge, 0).run()
        assertTrue(closed)
        assertEquals(setOf("fresh"), bridge.sessions.keys)
        assertFalse(bridge.sessions.containsKey("stale"))
    }
}
