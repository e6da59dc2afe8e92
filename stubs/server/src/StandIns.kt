// Stand-in for the remote hosts the app calls (the priredex.net wiki, the fan wiki, the app-data
// host, the image hosts and the Groq, Cerebras and Gemini chat APIs), used by the tests and the
// start command. One HTTPS server on 127.0.0.1:443 routes by the Host header; the JVM reaches it
// through -Djdk.net.hosts.file and trusts its certificate through -Djavax.net.ssl.trustStore, both
// written by setup.sh. It is a plain HTTP/1.1 server on the JDK's SSLServerSocket because the
// JDK's HttpServer refuses request lines holding a raw '|', which the app sends.
package stubs

import com.google.gson.GsonBuilder
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class Request(
    val method: String,
    val host: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: String
) {
    fun param(name: String): String? = query[name]
}

class Response(
    val status: Int,
    val type: String = "application/json; charset=utf-8",
    val body: ByteArray = ByteArray(0),
    val headers: Map<String, String> = emptyMap()
) {
    companion object {
        fun json(value: Any, status: Int = 200) = Response(status, body = Json.write(value).toByteArray())
        fun html(text: String, status: Int = 200) = Response(status, "text/html; charset=utf-8", text.toByteArray())
        fun notFound() = Response(404, "text/plain; charset=utf-8", "Not Found".toByteArray())
    }
}

object Json {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    fun write(value: Any): String = gson.toJson(value)
}

object StandIns {
    val WIKI_HOSTS = setOf("www.priredex.net", "www.fanwiki.example", "www.appdata.example")
    val IMAGE_HOSTS = setOf("images.fanwiki-cdn.example", "images.media-cdn.example")
    val AI_HOSTS = setOf("api.groq.com", "api.cerebras.ai", "generativelanguage.googleapis.com")

    /**
     * Robolectric may load this class once per sandbox, so the running server is kept JVM-wide, in
     * the system properties, as the Closeable that stops it.
     */
    private const val RUNNING = "stubs.running"
    private val workers = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }

    /** Starts the server once per JVM; later calls return at once. */
    fun start() = synchronized(System.getProperties()) {
        if (System.getProperties().containsKey(RUNNING)) return
        val data = WikiData.load(File(System.getProperty("stubs.data", "stubs/server/data")))
        val wiki = WikiApi(data)
        val ai = AiStandIn(data)
        val password = System.getProperty("stubs.keystore.password", "changeit").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("stubs.keystore", "target/stubs/keystore.p12")).inputStream().use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        val port = System.getProperty("stubs.port", "443").toInt()
        val socket = tls.serverSocketFactory.createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
        val connections = ConcurrentHashMap.newKeySet<Socket>()
        workers.execute {
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (e: Exception) { break }
                connections.add(client)
                workers.execute { serve(client) { req -> route(req, wiki, ai, data) }; connections.remove(client) }
            }
        }
        System.getProperties()[RUNNING] = Closeable { socket.close(); connections.forEach { it.close() } }
    }

    /** Closes the listening socket and every open connection, so clients see the hosts go down. */
    fun stop() = synchronized(System.getProperties()) {
        (System.getProperties().remove(RUNNING) as? Closeable)?.close()
    }

    /**
     * While [status] is set, every request is answered with that HTTP status and no body, as a
     * failing server answers. It is kept in the system properties, like the running server.
     */
    var failWith: Int?
        get() = System.getProperty(FAIL_WITH)?.toInt()
        set(status) { if (status == null) System.clearProperty(FAIL_WITH) else System.setProperty(FAIL_WITH, status.toString()) }
    private const val FAIL_WITH = "stubs.failWith"

    private fun route(req: Request, wiki: WikiApi, ai: AiStandIn, data: WikiData): Response = failWith?.let { Response(it) } ?: when (req.host) {
        in WIKI_HOSTS -> wiki.handle(req)
        in AI_HOSTS -> ai.handle(req)
        in IMAGE_HOSTS -> {
            val name = decodePath(req.path.substringAfterLast('/'))
            val bytes = data.imageBytes(name)
            if (bytes == null) Response.notFound() else Response(200, "image/png", bytes)
        }
        else -> Response.notFound()
    }

    private fun serve(socket: Socket, handler: (Request) -> Response) = socket.use {
        try {
            socket.soTimeout = 60_000
            val input = socket.getInputStream().buffered()
            val output = socket.getOutputStream().buffered()
            while (true) {
                val requestLine = readLine(input) ?: return
                if (requestLine.isBlank()) continue
                val (method, target) = requestLine.split(' ').let { it[0] to it[1] }
                val headers = mutableMapOf<String, String>()
                while (true) {
                    val line = readLine(input) ?: return
                    if (line.isEmpty()) break
                    headers[line.substringBefore(':').trim().lowercase()] = line.substringAfter(':').trim()
                }
                if (headers["expect"].equals("100-continue", true)) output.write("HTTP/1.1 100 Continue\r\n\r\n".toByteArray()).also { output.flush() }
                // Only a Content-Length body is read. A chunked request body, which a real
                // HTTP/1.1 server decodes, is left unread here, and its bytes are taken as the
                // next request line.
                val body = String(input.readNBytes(headers["content-length"]?.toInt() ?: 0), Charsets.UTF_8)
                val request = Request(method, headers["host"].orEmpty().substringBefore(':').lowercase(),
                    target.substringBefore('?'), parseQuery(target.substringAfter('?', "")), headers, body)
                val response = try { handler(request) } catch (e: Exception) {
                    Response(500, "text/plain; charset=utf-8", e.toString().toByteArray())
                }
                write(output, response, method == "HEAD")
                if (headers["connection"].equals("close", true)) return
            }
        } catch (e: Exception) {
            // A closed connection or a failed handshake ends this connection only.
        }
    }

    private fun write(out: OutputStream, response: Response, head: Boolean) {
        val header = StringBuilder("HTTP/1.1 ${response.status} ${reason(response.status)}\r\n")
        response.headers.forEach { (k, v) -> header.append("$k: $v\r\n") }
        if (response.status != 304) header.append("Content-Type: ${response.type}\r\nContent-Length: ${response.body.size}\r\n")
        out.write(header.append("\r\n").toString().toByteArray())
        if (!head && response.status != 304) out.write(response.body)
        out.flush()
    }

    /**
     * Any status not listed gets the reason phrase Internal Server Error. So a 429 or 502 set
     * through failWith carries a mismatched phrase, unlike a real server. Clients that read only
     * the code see no difference.
     */
    private fun reason(status: Int) = when (status) {
        200 -> "OK"; 304 -> "Not Modified"; 400 -> "Bad Request"; 401 -> "Unauthorized"
        404 -> "Not Found"; 405 -> "Method Not Allowed"; 503 -> "Service Unavailable"; else -> "Internal Server Error"
    }

    private fun readLine(input: InputStream): String? {
        val bytes = java.io.ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b == -1) return if (bytes.size() == 0) null else bytes.toString(Charsets.UTF_8)
            if (b == '\n'.code) return bytes.toString(Charsets.UTF_8).removeSuffix("\r")
            bytes.write(b)
        }
    }

    private fun decode(s: String) = try { URLDecoder.decode(s, "UTF-8") } catch (e: IllegalArgumentException) { s }

    /** Path segments keep '+' literally. */
    fun decodePath(s: String) = decode(s.replace("+", "%2B"))

    private fun parseQuery(raw: String): Map<String, String> = raw.split('&').filter { it.isNotEmpty() }
        .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
}

/** Starts the stand-ins and blocks, for manual runs. */
fun main() {
    StandIns.start()
    println("Stand-ins listening on 127.0.0.1:${System.getProperty("stubs.port", "443")}")
    Thread.currentThread().join()
}
