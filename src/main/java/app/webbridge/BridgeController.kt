/*
 * Routes JSON messages from a web page to handlers chosen by their action name, and sends results
 * and events back to the page as JavaScript. handleMessage parses the text into a BridgeRequest
 * and looks up the handler. The handler reports through a callback, which becomes a reply through
 * sendResponse or sendError. Every outgoing message is wrapped in a script that calls
 * window.__fromApp or window.__fromAppEvent only if the page defined it, and the script is posted
 * to the WebView.
 */
package app.webbridge

import android.webkit.WebView
import com.dorviria.classeh.bridge.handlers.BridgeHandler
import com.dorviria.classeh.bridge.handlers.BridgeResult
import org.json.JSONObject

class BridgeController(
    private val webView: WebView,
    private val handlers: Map<String, BridgeHandler>
) {
    fun sendEvent(event: String, data: Map<String, Any?>) {
        val json = JSONObject().apply {
            put("event", event)
            put("data", JSONObject(data))
        }
        // The JSON text is placed directly into the script as a JavaScript object literal.
        val safeJson = json.toString()
        val script = """
      (function(){
        if (window.__fromAppEvent) { window.__fromAppEvent(${safeJson}); }
      })();
    """.trimIndent()
        val task = scriptTask(script)
        // post queues the evaluation on the WebView's UI thread, so this method can be called from
        // other threads.
        webView.post(task)
    }

    /**
     * With a null callback, whatever the script returns is discarded.
     */
    private fun scriptTask(script: String): Runnable = Runnable { webView.evaluateJavascript(script, null) }

    fun sendResponse(response: BridgeResponse) {
        val json = JSONObject().apply {
            put("id", response.id)
            put("ok", response.ok)
            // The data and error keys are written only when they are non-null.
            response.data?.let { put("data", JSONObject(it)) }
            response.error?.let { put("error", it) }
        }.toString()

        val task = scriptTask("""
      (function(){ if (window.__fromApp) { window.__fromApp(${json}); } })();
    """.trimIndent())
        webView.post(task)
    }

    fun handleMessage(json: String) {
        // Any exception is treated as bad input, for example a missing id or action, because
        // getString throws in that case.
        val req = try {
            val obj = JSONObject(json)
            // optInt falls back to 1 when version is missing or can't be converted, and payload
            // values keep their org.json types.
            BridgeRequest(
                id = obj.getString("id"),
                action = obj.getString("action"),
                payload = obj.optJSONObject("payload")?.let { o ->
                    buildMap { o.keys().forEach { k -> put(k, o.get(k)) } }
                },
                version = obj.optInt("version", 1)
            )
        } catch (e: Exception) {
            null
        }

        if (req == null) {
            sendError(null, "invalid_json")
            return
        }

        val handler = handlers[req.action]
        if (handler == null) {
            sendError(req.id, "unknown_action")
            return
        }

        // The handler may call back later, and each reply carries req.id so the page can match it
        // to its request.
        handler.handle(req) { result ->
            when (result) {
                is BridgeResult.Success -> sendResponse(BridgeResponse(req.id, true, data = result.data))
                is BridgeResult.Failure -> sendError(req.id, result.message)
            }
        }
    }

    fun sendError(id: String?, message: String?) {
        // A null id becomes "unknown", so malformed input yields
        // {"id":"unknown","ok":false,"error":"invalid_json"}.
        sendResponse(BridgeResponse(id ?: "unknown", false, error = message))
    }
}
