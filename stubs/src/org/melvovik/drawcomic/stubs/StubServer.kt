// Stand-in for the app's two servers, the asset server and the payments server (stubs/README.md).
package org.melvovik.drawcomic.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.junit.rules.ExternalResource

/**
 * Serves stubs/data on 127.0.0.1 at a free port while a test (or the launcher) runs, and points the
 * app at it through the system property drawcomic.hosts. GET /<path> answers stubs/data/assets/<path>;
 * /api/payments/<name> answers stubs/data/payments/<name>.json, which never reports a purchase; a
 * missing file answers 404.
 */
class StubServer(private val data: File = File("stubs/data")) : ExternalResource() {
    /** "METHOD /path" of every request, oldest first. */
    val requests = CopyOnWriteArrayList<String>()

    /** Payments answers a test puts in place of the files', by name (product, status, checkout, restore). */
    val payments = ConcurrentHashMap<String, String>()

    /** Asset answers a test puts in place of the files', by path (/trace_drawing_….json). */
    val assets = ConcurrentHashMap<String, String>()

    lateinit var server: HttpServer
    private lateinit var threads: ExecutorService
    private var previous: String? = null

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    public override fun before() {
        threads = Executors.newCachedThreadPool()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.executor = threads
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requests += "${exchange.requestMethod} $path"
            exchange.requestBody.use { it.readBytes() }
            val name = path.removePrefix("/api/payments/")
            val body = if (name != path) {
                payments[name]?.toByteArray() ?: File(data, "payments/$name.json").takeIf { it.isFile }?.readBytes()
            } else {
                assets[path]?.toByteArray() ?: File(data, "assets$path").takeIf { it.isFile && !path.contains("..") }?.readBytes()
            }
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> body?.let(out::write) }
        }
        server.start()
        previous = System.getProperty(Property)
        System.setProperty(Property, url)
    }

    public override fun after() {
        previous?.let { System.setProperty(Property, it) } ?: System.clearProperty(Property)
        server.stop(0)
        threads.shutdownNow()
    }

    companion object {
        const val Property = "drawcomic.hosts"
    }
}
