// Stand-in for the SDK backend's config endpoint, run on this machine: a small real HTTP server
// that answers POST /app/config (JSON GetConfigReq -> JSON GetConfigRsp) from the config map it
// is started with. An empty keyword asks for the whole map, a keyword for that one key.
package backend

import com.renrinex.android.asdk.core.net.entity.GetConfigReq
import com.renrinex.android.asdk.core.net.entity.GetConfigRsp
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ConfigServer(config: Map<String, String>) {
    /** The served config; changes take effect on the next request. */
    val config: MutableMap<String, String> = ConcurrentHashMap(config)

    /** Every request received, in order. */
    val requests: MutableList<GetConfigReq> = CopyOnWriteArrayList()

    private val json = Json { ignoreUnknownKeys = true }
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/app/config") { exchange -> handle(exchange) }
    }

    fun start(): ConfigServer {
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        try {
            if (exchange.requestMethod != "POST") {
                exchange.sendResponseHeaders(405, -1)
                return
            }
            val req = try {
                json.decodeFromString(GetConfigReq.serializer(), exchange.requestBody.readBytes().decodeToString())
            } catch (e: Exception) {
                exchange.sendResponseHeaders(400, -1)
                return
            }
            requests.add(req)
            val answer = if (req.keyword.isEmpty()) HashMap(config) else config.filterKeys { it == req.keyword }
            val rsp = GetConfigRsp(0, "", answer, (System.currentTimeMillis() / 1000).toInt())
            val bytes = json.encodeToString(GetConfigRsp.serializer(), rsp).toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        } finally {
            exchange.close()
        }
    }
}
