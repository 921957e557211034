/*
 * Ties the WebView page lifecycle to MainActivity. Page start and finish both refresh the page
 * state, and finish also hides the splash and starts the repeating startup action. Load failures
 * in the main frame show an error message, and .apk links are passed to the download handler.
 */
package app.download

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dorviria.classeh.MainActivity
import com.dorviria.classeh.R
import kotlin.jvm.internal.Ref

class MainWebViewClient(private val activity: MainActivity) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        activity.refreshPageState()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        activity.splashManager.hide()
        activity.refreshPageState()
        // Run the startup action up to 10 times, 3 s apart
        val handler = Handler(Looper.getMainLooper())
        // Every finished load, including reloads, posts a new RetryRunnable with a counter
        // starting at zero, so the chain from an earlier load keeps running beside it.
        handler.post(RetryRunnable(Ref.IntRef(), InitAction(activity, 0), handler))
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        // The splash is hidden before the main-frame check, so even a failed subresource hides it.
        activity.splashManager.hide()
        if (!request.isForMainFrame) return
        // The message is chosen from connectivity at the moment of the error: offline if
        // disconnected, otherwise a generic load failure.
        val msg = if (!activity.connectivity.isConnected())
            activity.getString(R.string.error_offline)
        else
            activity.getString(R.string.error_load_failed)
        activity.showError(msg)
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse
    ) {
        // HTTP errors on subresources are ignored, and unlike onReceivedError this path never
        // hides the splash.
        if (!request.isForMainFrame) return
        val msg = activity.getString(R.string.error_http, errorResponse.statusCode)
        activity.showError(msg)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        val url = request?.url?.toString() ?: return false
        // The match is on the suffix only, so a URL such as app.apk?v=2 is not intercepted;
        // returning true stops the WebView from navigating.
        if (url.endsWith(".apk", ignoreCase = true)) {
            activity.downloadHandler.downloadApk(url); return true
        }
        return false
    }
}
