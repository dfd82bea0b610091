// Stand-in for the messaging server: REST and the WebSocket (/ws) on one loopback port, on NanoHTTPD.
package org.evvato.sync.server

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoWSD
import java.io.DataInputStream
import java.util.Timer
import kotlin.concurrent.fixedRateTimer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** Listens on 127.0.0.1:[port] (0 picks a free port, see listeningPort); [invites] are codes the first users register with. */
class StandInServer(port: Int, invites: List<String>, donationAddress: String? = null) : NanoWSD("127.0.0.1", port) {

    private val state = State(invites, donationAddress)
    private val rest = Rest(state)
    private var pinger: Timer? = null

    /** No socket read timeout (WebSockets stay open while idle); daemon threads. */
    override fun start() {
        super.start(0, true)
        pinger = fixedRateTimer("ws-ping", true, PING_MS, PING_MS) {
            synchronized(state) { state.users.values.forEach { it.socket?.sendJson(obj("type" to "ping")) } }
        }
    }

    override fun stop() {
        pinger?.cancel()
        super.stop()
    }

    override fun serve(session: IHTTPSession): Response {
        if (isWebsocketRequested(session) && session.uri != WS_PATH) return respond(session, Reply(404, obj("error" to "WebSocket is at $WS_PATH")))
        if (isWebsocketRequested(session)) log("${session.method} ${session.uri} upgrade")
        return super.serve(session)
    }

    override fun openWebSocket(handshake: IHTTPSession): WebSocket = WsSession(handshake, state)

    override fun serveHttp(session: IHTTPSession): Response {
        val length = session.headers["content-length"]?.toIntOrNull() ?: 0
        val raw = ByteArray(length).also { DataInputStream(session.inputStream).readFully(it) }
        val body = runCatching { Json.parseToJsonElement(String(raw, Charsets.UTF_8)) as? JsonObject }.getOrNull() ?: JsonObject(emptyMap())
        val request = Request(session.method.name, session.uri, session.parameters.mapValues { it.value.first() }, session.headers, body, raw)
        val reply = try {
            synchronized(state) { rest.handle(request) }
        } catch (e: Exception) {
            Reply(500, obj("error" to e.toString()))
        }
        return respond(session, reply)
    }

    private fun respond(session: IHTTPSession, reply: Reply): Response {
        log("${session.method} ${session.uri}${session.queryParameterString?.let { "?$it" } ?: ""} -> ${reply.status}")
        val status = Response.Status.values().first { it.requestStatus == reply.status }
        val bytes = reply.bytes
        return if (bytes != null) newFixedLengthResponse(status, reply.mime, bytes.inputStream(), bytes.size.toLong())
        else newFixedLengthResponse(status, reply.mime, reply.body.toString())
    }

    // Plain bodies keep the stand-in readable with curl; OkHttp takes either.
    override fun useGzipWhenAccepted(r: Response) = false

    companion object {
        const val WS_PATH = "/ws"
        const val PING_MS = 25_000L
    }
}

/** Arguments: --port N (default 8080), --invite PH-123456789 (repeatable), --donation ADDRESS. */
fun main(args: Array<String>) {
    var port = 8080
    val invites = mutableListOf<String>()
    var donation: String? = null
    var i = 0
    while (i < args.size) {
        when (args[i]) {
            "--port" -> port = args[++i].toInt()
            "--invite" -> invites += args[++i]
            "--donation" -> donation = args[++i]
            else -> error("unknown argument ${args[i]}")
        }
        i++
    }
    val server = StandInServer(port, invites, donation)
    server.start()
    log("stand-in messaging server on http://127.0.0.1:${server.listeningPort}/ and ws://127.0.0.1:${server.listeningPort}${StandInServer.WS_PATH}; invites: $invites")
    Thread.currentThread().join()
}
