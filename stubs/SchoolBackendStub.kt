// Stand-in for the school's backend, which can't be had here: an HTTP server on localhost that
// serves the app-service config from stubs/app-service.json and the logo it names (stubs/logo.png).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

object SchoolBackendStub {
    fun start(port: Int = 8080, dir: File = File("stubs")): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/api/android-app-service") { send(it, "application/json", File(dir, "app-service.json")) }
            createContext("/logo.png") { send(it, "image/png", File(dir, "logo.png")) }
            start()
        }

    private fun send(exchange: HttpExchange, type: String, file: File) {
        val body = file.readBytes()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
