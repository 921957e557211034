/*
 * Forwards WebView chrome events to optional callback properties and fullscreen handlers on a
 * WebViewManager. An unset callback makes the event a no-op, and for file choosers and new windows
 * the WebView is then told false, meaning not handled.
 */
package com.dorviria.classeh.ui

import android.os.Message
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class WebViewChromeClient(private val manager: WebViewManager) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        manager.onProgressChanged?.invoke(newProgress)
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<android.net.Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        return manager.onFileChooser?.invoke(filePathCallback, fileChooserParams) ?: false
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // Invokes the callback on the activity's UI thread.
        manager.activity.runOnUiThread {
            manager.onPermissionRequest?.invoke(request)
        }
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest?) {
    }

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        // The URL comes from the hit test of the last touched element rather than from resultMsg,
        // and it is null when no link was hit.
        val newUrl = view?.hitTestResult?.extra
        return manager.onCreateWindow?.invoke(newUrl) ?: false
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        manager.handleShowFullscreen(view, callback)
    }

    override fun onHideCustomView() {
        manager.handleHideFullscreen()
    }
}
