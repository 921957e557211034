/*
 * Shared helpers for the Robolectric tests: starting MainActivity, running main-looper work,
 * reaching the WebView shadow, faking connectivity, building WebView requests and serving HTTP
 * locally.
 */
package com.dorviria.classeh

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.net.InetAddress
import java.net.InetSocketAddress
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWebView

/**
 * setup() takes the activity through create, start and resume before returning it.
 */
fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * Runs the tasks already due on the main looper without moving its clock.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun MainActivity.web(): ShadowWebView = shadowOf(findViewById<WebView>(R.id.webView))

fun MainActivity.setOnline(online: Boolean) {
    val info = if (online) {
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
    } else {
        // A null active network info makes the device look offline.
        null
    }
    shadowOf(getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(info)
}

fun pageRequest(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * Port 0 lets the system pick a free port; use closes each exchange after the handler, even when
 * it throws.
 */
fun serve(port: Int = 0, handler: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange -> exchange.use(handler) }
        start()
    }

fun HttpExchange.reply(code: Int, body: String = "", vararg headers: Pair<String, String>) {
    headers.forEach { responseHeaders.add(it.first, it.second) }
    // A length of -1 tells HttpExchange that no body follows.
    sendResponseHeaders(code, if (body.isEmpty()) -1 else body.toByteArray().size.toLong())
    if (body.isNotEmpty()) responseBody.write(body.toByteArray())
}
