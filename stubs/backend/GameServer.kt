// Stand-in for the game's own server (MLSDK's Main_URL, and the ext server of Ext_URL), run on
// this machine: a small real HTTP server for the form posts of MLHttpUtils. Every request must
// carry X-App-Sign = md5 hex of its form fields and X-App-Id / X-Timestamp / X-Device-Id headers,
// sorted by key, joined "k=v&...", then "&key=" + appKey; a wrong signature is answered
// {"code":-2}. Answers are {"code":0,"msg":"ok","data":{...}}. Every request is kept.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class GameServer(val appKey: String) {
    class Received(val path: String, val params: Map<String, String>, val signOk: Boolean)

    /** Every request received, in order. */
    val requests: MutableList<Received> = CopyOnWriteArrayList()

    /** The RSA public key (base64 X.509) that /v2/App/Init hands out. */
    val publicKey: String = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }
        .generateKeyPair().public.encoded.let { Base64.getEncoder().encodeToString(it) }

    /** Extra fields of the init answer's data ("notice", "alert", "realName", "extInfo"). */
    val initExtras: MutableMap<String, Any> = ConcurrentHashMap()

    /** When set, /v2/App/Init answers {"code":1,"msg":initError}. */
    @Volatile var initError: String? = null

    private val orders = AtomicInteger()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        for (path in listOf("/v2/App/Init", "/v2/User/updateDeviceToken", "/v2/User/Verify",
                "/v2/User/SubmitData", "/v2/Pay/Order")) {
            server.createContext(path) { exchange -> handle(exchange) }
        }
    }

    fun start(): GameServer {
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
    }

    /** The kept requests to one path. */
    fun received(path: String): List<Received> = requests.filter { it.path == path }

    private fun handle(exchange: HttpExchange) {
        try {
            if (exchange.requestMethod != "POST") {
                exchange.sendResponseHeaders(405, -1)
                return
            }
            val path = exchange.requestURI.path
            val params = exchange.requestBody.readBytes().decodeToString().split("&").filter { it.isNotEmpty() }
                .associate { pair ->
                    val kv = pair.split("=", limit = 2)
                    URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
                }
            val signed = java.util.TreeMap(params)
            for (name in listOf("X-App-Id", "X-Timestamp", "X-Device-Id")) {
                exchange.requestHeaders.getFirst(name)?.let { signed[name] = it }
            }
            val text = signed.entries.joinToString("&") { "${it.key}=${it.value}" } + "&key=" + appKey
            val sign = MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            val signOk = sign == exchange.requestHeaders.getFirst("X-App-Sign")
            requests.add(Received(path, params, signOk))
            val answer = if (!signOk) JSONObject().put("code", -2).put("msg", "sign error") else answer(path, params)
            val bytes = answer.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        } finally {
            exchange.close()
        }
    }

    private fun answer(path: String, params: Map<String, String>): JSONObject {
        val data = JSONObject()
        when (path) {
            "/v2/App/Init" -> {
                initError?.let { return JSONObject().put("code", 1).put("msg", it) }
                data.put("publicKey", publicKey)
                for ((k, v) in initExtras) data.put(k, if (v is Map<*, *>) JSONObject(v) else v)
            }
            "/v2/User/Verify" -> {
                val userId = params["userId"] ?: ""
                if (userId.isEmpty()) return JSONObject().put("code", 1).put("msg", "no user")
                data.put("userId", "ext_$userId")
                data.put("accessToken", UUID.randomUUID().toString())
                data.put("refreshToken", UUID.randomUUID().toString())
            }
            "/v2/Pay/Order" -> {
                data.put("orderId", "order${orders.incrementAndGet()}")
                data.put("productId", params["productId"] ?: "")
            }
        }
        return JSONObject().put("code", 0).put("msg", "ok").put("data", data)
    }
}
