/*
 * Tests the WebChromeClient features MainActivity gives the page: the file chooser, camera
 * permission requests, new windows and fullscreen video. The activity field is var and chrome and
 * webView are getters, so once a test replaces the activity they follow the new one. PageRequest
 * and pickFile build the request and chooser objects and record what the client hands back.
 */
package com.dorviria.classeh

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class PageFeaturesTest {
    private var activity = startMain()
    private val chrome get() = activity.web().webChromeClient
    private val webView get() = activity.findViewById<WebView>(R.id.webView)

    /**
     * Records the granted resources or the denial; it always asks for video capture.
     */
    private class PageRequest : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("http://localhost:8080/")
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    private fun pickFile(resultCode: Int, data: Intent?): Array<Uri>? {
        // picked starts as an empty array, not null, so a null result shows the callback really
        // got null.
        var picked: Array<Uri>? = arrayOf()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        assertTrue(chrome.onShowFileChooser(webView, ValueCallback { picked = it }, params))
        val started = shadowOf(activity).nextStartedActivityForResult
        // The chooser's intent is answered with the given code and data, as the system would after
        // the picker closes.
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        return picked
    }

    @Test
    fun chosenFileGoesToThePageAndCancelGivesNull() {
        val uri = Uri.parse("content://files/1")
        assertArrayEquals(arrayOf(uri), pickFile(Activity.RESULT_OK, Intent().setData(uri)))
        assertNull(pickFile(Activity.RESULT_CANCELED, null))
    }

    @Test
    fun cameraRequestIsGrantedAtOnceWhenPermittedElseAfterTheAnswer() {
        // With CAMERA already granted, the request must be granted once queued work runs.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val allowed = PageRequest()
        chrome.onPermissionRequest(allowed)
        idle()
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), allowed.granted)

        for (answer in listOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)) {
            shadowOf(activity.application).denyPermissions(Manifest.permission.CAMERA)
            // A fresh activity is started after the permission is denied, and the getters now
            // point to it.
            activity = startMain()
            val request = PageRequest()
            chrome.onPermissionRequest(request)
            idle()
            // The activity is expected to ask for CAMERA with request code 2001, and the same code
            // is passed back with the answer.
            assertEquals(2001, shadowOf(activity).lastRequestedPermission.requestCode)
            activity.onRequestPermissionsResult(2001, arrayOf(Manifest.permission.CAMERA), intArrayOf(answer))
            // A granted answer must grant the page request, and a denied one must deny it.
            assertEquals(answer == PackageManager.PERMISSION_GRANTED, request.granted != null)
            assertEquals(answer == PackageManager.PERMISSION_DENIED, request.denied)
        }
    }

    @Test
    fun newWindowsDownloadBlobsAndOpenLinksOutside() {
        // The link is taken from the WebView's hit-test result; a blob link runs the download
        // script in the page.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(0, "blob:http://localhost:8080/x"))
        assertTrue(chrome.onCreateWindow(webView, false, true, null))
        idle()
        assertTrue(activity.web().lastEvaluatedJavascript.contains("AndroidDownload.startWithDetection"))

        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(0, "http://localhost:8080/doc"))
        assertTrue(chrome.onCreateWindow(webView, false, true, null))
        // Any other link goes out as an ACTION_VIEW intent, and onCreateWindow still returns true.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://localhost:8080/doc", intent.dataString)
    }

    @Test
    fun fullscreenVideoCoversTheWindowInLandscapeUntilHidden() {
        val video = View(activity)
        var hidden = false
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        val decor = activity.window.decorView as ViewGroup
        // The video is wrapped in a container added to the decor view, and the screen turns to
        // sensor landscape.
        assertTrue(video.parent?.parent === decor)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        chrome.onHideCustomView()
        // Hiding removes that container from the decor view and calls the callback given at show
        // time.
        assertFalse((0 until decor.childCount).any { decor.getChildAt(it) === video.parent })
        assertTrue(hidden)
    }
}
