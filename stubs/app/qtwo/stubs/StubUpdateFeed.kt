/*
 * Stand-in for the outside update feed, for tests and the start; not part of the app. A small HTTP
 * server on 127.0.0.1 that answers /latest.json with the latest build as one JSON object of
 * AppBuild's fields (the format android/Updater.kt reads) and serves the build's [file] at the
 * url that object names. Size and SHA-256 are computed from the bytes it serves, read from [file]
 * on every request. Point the app's "update_feed" setting at [feedUrl].
 */
package app.qtwo.stubs

import app.qtwo.android.AppBuild
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlinx.serialization.json.Json

class StubUpdateFeed(
    private val file: File,
    private val build: Int,
    private val version: String,
    private val notes: String = "",
) {
    private var server: HttpServer? = null

    /** The bound port. */
    val port: Int get() = server!!.address.port

    val feedUrl: String get() = "http://127.0.0.1:$port/latest.json"

    /** Listens on 127.0.0.1:[port] (0 = any free port). */
    fun start(port: Int = 0): StubUpdateFeed {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/latest.json") { ex ->
            val bytes = file.readBytes()
            val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            val latest = AppBuild(build, version, bytes.size.toLong(), sha256, "http://127.0.0.1:${this.port}/${file.name}", notes)
            respond(ex, "application/json", Json.encodeToString(latest).encodeToByteArray())
        }
        s.createContext("/${file.name}") { ex -> respond(ex, "application/vnd.android.package-archive", file.readBytes()) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun respond(ex: HttpExchange, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
