package app.webbridge

import android.webkit.JavascriptInterface

/**
 * JsBridgeInterface é a exposição de um objeto JavaScript Injetado.
 */
class JsBridgeInterface(private val controller: BridgeController) {
    @JavascriptInterface
    fun postMessage(json: String) {
        controller.handleMessage(json)
    }
}
