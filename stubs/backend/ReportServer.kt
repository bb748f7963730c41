// Stand-in for the SDK backend's report endpoint, on this machine: POST `<base>/app/report` takes
// a BeaconCodec-encoded RequestPackageV2, keeps its events and answers JSON {"serverTime": now}.
// With `failing` set it answers 500 and keeps nothing; a body that does not decode gets 400.
package backend

import app.beacon.BeaconCodec
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.tencent.beacon.pack.EventRecordV2
import com.tencent.beacon.pack.RequestPackageV2
import com.tencent.beacon.pack.a_2
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class ReportServer {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Every event received, in arrival order. */
    val events: MutableList<EventRecordV2> = CopyOnWriteArrayList()

    /** The serverTime of each answer given. */
    val serverTimes: MutableList<Long> = CopyOnWriteArrayList()

    /** Every POST to the endpoint, answered or failed. */
    val requests = AtomicInteger()

    @Volatile
    var failing = false

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/app/report", ::handle)
    }

    fun start(): ReportServer {
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        try {
            if (exchange.requestMethod != "POST") {
                exchange.sendResponseHeaders(405, -1)
                return
            }
            val body = exchange.requestBody.readBytes()
            requests.incrementAndGet()
            if (failing) {
                exchange.sendResponseHeaders(500, -1)
                return
            }
            val requestPackage = try {
                RequestPackageV2().also { it.readFrom(a_2(BeaconCodec.decode(body))) }
            } catch (e: Exception) {
                exchange.sendResponseHeaders(400, -1)
                return
            }
            events.addAll(requestPackage.events)
            val now = System.currentTimeMillis()
            serverTimes.add(now)
            val answer = "{\"serverTime\":$now}".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.write(answer)
        } finally {
            exchange.close()
        }
    }
}
