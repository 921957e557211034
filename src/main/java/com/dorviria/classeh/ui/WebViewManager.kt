/*
 * Wraps one WebView and its activity: it applies settings, exposes navigation, JavaScript and
 * state helpers, and holds the callback properties that WebViewChromeClient reads once
 * setupChromeClient installs it. It also moves HTML fullscreen content into a black container over
 * the decor view. It saves orientation and system UI state on entry and restores them on exit. A
 * non-null fullscreenView marks fullscreen as active, and fullscreenCallback is told
 * onCustomViewHidden when the session ends. cleanup ends any session and destroys the WebView, so
 * the manager cannot be reused afterwards.
 */
package com.dorviria.classeh.ui

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.DownloadListener
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity

class WebViewManager(
    internal val activity: AppCompatActivity,
    private val webView: WebView
) {
    /**
     * Non-null while fullscreen is active, and checked to reject a second request.
     */
    private var fullscreenView: View? = null
    private var fullscreenCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Saved on entering fullscreen and written back on leaving; originalSystemUi is restored only
     * below Android R.
     */
    private var originalOrientation: Int = 0
    private var originalSystemUi: Int = 0
    private var fullscreenContainer: FrameLayout? = null

    /**
     * Hooks read by WebViewChromeClient; each stays null until the owner assigns it, and a null
     * hook makes the matching event a no-op.
     */
    var onProgressChanged: ((Int) -> Unit)? = null
    var onFileChooser: ((ValueCallback<Array<android.net.Uri>>, WebChromeClient.FileChooserParams) -> Boolean)? = null
    var onPermissionRequest: ((PermissionRequest) -> Unit)? = null
    var onCreateWindow: ((String?) -> Boolean)? = null

    fun configure(networkAvailable: Boolean) {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            databaseEnabled = true
            // When offline, cached pages are used even if stale, with the network tried only when
            // nothing is cached; updateCacheMode applies the same rule later.
            cacheMode = if (networkAvailable) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ELSE_NETWORK
            setSupportZoom(false)
            offscreenPreRaster = false
            loadsImagesAutomatically = true
            allowFileAccess = true
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            allowContentAccess = true
            @Suppress("DEPRECATION")
            allowFileAccessFromFileURLs = false
            @Suppress("DEPRECATION")
            allowUniversalAccessFromFileURLs = false
            useWideViewPort = false
            loadWithOverviewMode = false
            userAgentString = WebSettings.getDefaultUserAgent(activity)
        }

        webView.apply {
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            overScrollMode = View.OVER_SCROLL_NEVER
        }

        // The mixed-content setting exists only from Lollipop on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
    }

    fun updateCacheMode(networkAvailable: Boolean) {
        webView.settings.cacheMode = if (networkAvailable) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ELSE_NETWORK
    }

    fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    fun setWebViewClient(client: WebViewClient) {
        webView.webViewClient = client
    }

    fun setDownloadListener(listener: DownloadListener) {
        webView.setDownloadListener(listener)
    }

    fun setupChromeClient() {
        webView.webChromeClient = WebViewChromeClient(this)
    }

    fun canGoBack(): Boolean = webView.canGoBack()

    fun goBack() {
        webView.goBack()
    }

    fun evaluateJavascript(script: String, callback: ((String) -> Unit)? = null) {
        // Posting queues the call on the WebView's thread, so this can be called from any thread;
        // the callback receives the result as a JSON-encoded string.
        webView.post {
            webView.evaluateJavascript(script, callback?.let { cb ->
                ValueCallback<String> { result -> cb.invoke(result) }
            })
        }
    }

    @SuppressLint("JavascriptInterface")
    fun addJavascriptInterface(obj: Any, name: String) {
        webView.addJavascriptInterface(obj, name)
    }

    internal fun handleShowFullscreen(view: View, callback: WebChromeClient.CustomViewCallback) {
        // A second fullscreen request while one is open is declined by immediately telling its
        // callback that the view is hidden.
        if (fullscreenView != null) {
            callback.onCustomViewHidden()
            return
        }

        fullscreenView = view
        fullscreenCallback = callback
        
        // Both values are captured before they are changed, so handleHideFullscreen can put them
        // back.
        originalSystemUi = activity.window.decorView.systemUiVisibility
        originalOrientation = activity.requestedOrientation

        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        fullscreenContainer = FrameLayout(activity).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            addView(view, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
            setBackgroundColor(Color.BLACK)
        }

        // Adding the container to the decor view places it above the activity's whole content.
        activity.window.decorView.let { decorView ->
            (decorView as ViewGroup).addView(fullscreenContainer)
        }

        // From Android R the bars are hidden through WindowInsetsController and reappear briefly
        // on swipe; older versions use the deprecated immersive-sticky flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            activity.window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
        }
    }

    internal fun handleHideFullscreen() {
        fullscreenContainer?.let { container ->
            activity.window.decorView.let { decorView ->
                (decorView as ViewGroup).removeView(container)
            }
        }
        fullscreenContainer = null

        fullscreenView = null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On R and later the bars are simply shown again rather than restored from a saved
            // state.
            activity.window.insetsController?.show(
                WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
            )
        } else {
            @Suppress("DEPRECATION")
            activity.window.decorView.systemUiVisibility = originalSystemUi
        }

        activity.requestedOrientation = originalOrientation
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The WebView is told the custom view is gone only after the overlay, orientation and
        // window flags are restored.
        fullscreenCallback?.onCustomViewHidden()
        fullscreenCallback = null
    }

    fun cleanup() {
        // Tells the WebView that any open fullscreen view is gone before the WebView is destroyed.
        fullscreenCallback?.onCustomViewHidden()
        fullscreenView = null
        fullscreenCallback = null

        // Any exception stops the remaining steps and is only logged, so cleanup never passes an
        // Exception to its caller.
        try {
            webView.stopLoading()
            webView.removeAllViews()
            webView.clearHistory()
            webView.clearCache(true)
            webView.clearFormData()
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
        } catch (ex: Exception) {
            Log.e("WebViewManager", "Error during cleanup", ex)
        }
    }

    /**
     * Saves the back/forward history into the bundle, which restoreState later reads back.
     */
    fun saveState(outState: Bundle) {
        webView.saveState(outState)
    }

    fun restoreState(savedInstanceState: Bundle) {
        webView.restoreState(savedInstanceState)
    }
}
