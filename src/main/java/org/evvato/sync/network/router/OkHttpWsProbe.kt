package org.evvato.sync.network.router

import dagger.Lazy
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.evvato.sync.native_.PhantomCore
import org.evvato.sync.network.DohResolver

/**
 * Default [WsProbe]: opens a WebSocket to the sync server (the URL WsConnection dials)
 * through the loopback SOCKS port, or direct when the port is null, and closes it once open.
 */
@Singleton
class OkHttpWsProbe @Inject constructor(
    private val dohResolver: Lazy<DohResolver>,
) : WsProbe {

    override suspend fun handshake(socksPort: Int?, timeoutMs: Long): Boolean = withContext(Dispatchers.IO) {
        val proxy = if (socksPort == null) Proxy.NO_PROXY
        else Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
        val client = OkHttpClient.Builder()
            .proxy(proxy)
            .dns(dohResolver.get())
            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .build()
        try {
            val url = PhantomCore.baseUrl.replaceFirst(Regex("^http"), "ws").trimEnd('/') + "/ws"
            val opened = CompletableDeferred<Boolean>()
            val ws = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { opened.complete(true) }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { opened.complete(false) }
            })
            val ok = withTimeoutOrNull(timeoutMs) { opened.await() } ?: false
            if (ok) ws.close(1000, "probe") else ws.cancel()
            ok
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Throwable) {
            false
        } finally {
            runCatching { client.dispatcher.executorService.shutdown() }
            runCatching { client.connectionPool.evictAll() }
        }
    }
}
