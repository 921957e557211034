/*
 * Drives MainActivity's start-up and WebView callbacks under Robolectric. It covers the splash
 * shown from cached config and refreshed from a fetched one, and the error screen for main-frame
 * HTTP and network errors. It also covers retry and reconnection, the progress bar and the
 * back-button event sent to the page. Connectivity is faked with setOnline and by calling the
 * activity's registered network callbacks. Results are read from views, from the WebView shadow's
 * last loaded URL or script, and from the latest toast.
 */
package com.dorviria.classeh

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val appUrl = "http://localhost:8080/"

    @Test
    fun startShowsCachedSplashLoadsAppUrlAndUpdatesSplashFromFetchedConfig() {
        // commit() writes synchronously, so the cached config is in place before the activity
        // starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_service_config", Context.MODE_PRIVATE)
            .edit().putString("android_app_service", """{"schoolProfile":{"identity":{"name":"Cached School","primaryColor":"#123456"}}}""").commit()
        val release = CountDownLatch(1)
        // Port 8080 matches appUrl. The handler blocks on the latch, so the splash can be checked
        // with cached values before the fresh config arrives.
        val server = serve(8080) {
            release.await()
            it.reply(200, """{"schoolProfile":{"identity":{"name":"Fresh School","primaryColor":"#654321"}}}""")
        }
        try {
            val activity = startMain()
            val name = activity.findViewById<TextView>(R.id.splashName)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.splashContainer).visibility)
            assertEquals("Cached School", name.text.toString())
            assertEquals(appUrl, activity.web().lastLoadedUrl)
            release.countDown()
            // The reply comes back on the server thread, so the test polls for up to 5 s, running
            // main-looper tasks between short sleeps until the name changes.
            val deadline = System.currentTimeMillis() + 5000
            while (name.text.toString() != "Fresh School" && System.currentTimeMillis() < deadline) {
                idle()
                Thread.sleep(20)
            }
            assertEquals("Fresh School", name.text.toString())
        } finally {
            // The latch is released again here, so a failure before the first countDown doesn't
            // leave the server thread blocked when stop is called.
            release.countDown()
            server.stop(0)
        }
    }

    @Test
    fun mainFrameErrorsShowTheErrorScreenAndSubframeErrorsDoNot() {
        val activity = startMain()
        val client = activity.web().webViewClient
        val webView = activity.findViewById<android.webkit.WebView>(R.id.webView)
        val response = WebResourceResponse("text/html", "utf-8", 503, "Unavailable", emptyMap(), null)
        // A subframe error must leave the page as it is.
        client.onReceivedHttpError(webView, pageRequest(appUrl, mainFrame = false), response)
        assertFalse(activity.showingError)

        client.onReceivedHttpError(webView, pageRequest(appUrl), response)
        assertTrue(activity.showingError)
        assertEquals(activity.getString(R.string.error_http, 503), activity.findViewById<TextView>(R.id.errorMessage).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.errorContainer).visibility)
        // The WebView is made INVISIBLE rather than GONE while the error shows.
        assertEquals(View.INVISIBLE, webView.visibility)

        activity.setOnline(false)
        client.onReceivedError(webView, pageRequest(appUrl), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR"
        })
        // While offline, a network error shows the offline message instead, and the WebView
        // switches to serving from cache first.
        assertEquals(activity.getString(R.string.error_offline), activity.findViewById<TextView>(R.id.errorMessage).text.toString())
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.settings.cacheMode)
    }

    @Test
    fun retryToastsWhileOfflineAndReloadsWhileOnline() {
        val activity = startMain()
        activity.setOnline(false)
        activity.loadPage()
        // Loading about:blank resets lastLoadedUrl, so the later check shows that retry itself
        // reloaded appUrl.
        activity.findViewById<android.webkit.WebView>(R.id.webView).loadUrl("about:blank")
        activity.findViewById<View>(R.id.retryButton).performClick()
        assertEquals(activity.getString(R.string.no_connection_message), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.showingError)

        activity.setOnline(true)
        activity.findViewById<View>(R.id.retryButton).performClick()
        assertEquals(appUrl, activity.web().lastLoadedUrl)
        assertFalse(activity.showingError)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.errorContainer).visibility)
    }

    @Test
    fun comingBackOnlineWhileTheErrorShowsReloads() {
        val activity = startMain()
        activity.setOnline(false)
        // The callbacks are called by hand next to setOnline, so the activity gets both the
        // connectivity state and the lost and available events.
        val callbacks = shadowOf(activity.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        callbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        activity.loadPage()
        idle()
        activity.findViewById<android.webkit.WebView>(R.id.webView).loadUrl("about:blank")

        activity.setOnline(true)
        callbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        idle()
        // Regaining the network while the error screen is up must reload appUrl without a retry
        // click.
        assertEquals(appUrl, activity.web().lastLoadedUrl)
        assertFalse(activity.showingError)
    }

    @Test
    fun progressBarFollowsPageProgress() {
        val activity = startMain()
        val webView = activity.findViewById<android.webkit.WebView>(R.id.webView)
        activity.web().webChromeClient.onProgressChanged(webView, 40)
        // Any progress below 100 shows the bar with that value; 100 hides it.
        assertEquals(40, activity.progressBar.progress)
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
        activity.web().webChromeClient.onProgressChanged(webView, 100)
        assertEquals(View.GONE, activity.progressBar.visibility)
    }

    @Test
    fun backPressSendsTheRunningCount() {
        val activity = startMain()
        activity.onBackPressedDispatcher.onBackPressed()
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        val script = activity.web().lastEvaluatedJavascript
        // The count grows with each press, so two presses must report 2.
        assertTrue(script, script.contains("\"event\":\"v1.back_pressed\"") && script.contains("\"count\":2"))
    }
}
