// Stand-in for the endpoint server, which can't be had here: a small HTTP server (JDK
// com.sun.net.httpserver with Gson) that answers POST /client/endpoint as MtsUrlService defines it.
// It holds a list of sites and answers with the one whose SHA-512 hex equals the request's code.
// Run alone: EndpointServer <port> <sites file>, a line a site: name ip domain domain2.
package vn.dradetia.hal.jw.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

import vn.dradetia.hal.jw.retrofit.data.EndpointRequest
import vn.dradetia.hal.jw.retrofit.data.EndpointResponse
import vn.dradetia.hal.jw.retrofit.data.EndpointResult
import vn.dradetia.hal.jw.util.Utils

class EndpointServer(port: Int, sites: Map<String, EndpointResult>) : AutoCloseable {
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Request bodies in the order they came. */
    val requests = CopyOnWriteArrayList<String>()

    init {
        val byCode = sites.mapKeys { Utils.computeSHA512Hash(it.key) }
        server.createContext("/client/endpoint") { exchange ->
            if (exchange.requestMethod != "POST") {
                exchange.sendResponseHeaders(405, -1)
                exchange.close()
                return@createContext
            }
            val body = exchange.requestBody.reader().readText()
            requests += body
            val result = byCode[gson.fromJson(body, EndpointRequest::class.java)?.code]
            val reply = if (result != null) EndpointResponse("SUCCESS", result, null)
                else mapOf("resultCode" to "NOT_FOUND", "message" to "unknown code")
            val bytes = gson.toJson(reply).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    companion object {
        fun readSites(file: File): Map<String, EndpointResult> = file.readLines()
            .map { it.trim().split(Regex("\\s+")) }
            .filter { it.size == 4 }
            .associate { (name, ip, domain, domain2) -> name to EndpointResult(ip, domain, domain2) }

        @JvmStatic
        fun main(args: Array<String>) {
            EndpointServer(args[0].toInt(), readSites(File(args[1])))
            println("Endpoint stand-in on 127.0.0.1:${args[0]}")
        }
    }
}
