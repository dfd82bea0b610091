package org.evvato.sync.network.shield

import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Network forensics (ShieldController and the NativeBridge stand-in) on a network that filters by SNI. */
@RunWith(RobolectricTestRunner::class)
class ShieldControllerTest {
    private val props = mapOf(
        "sync.shield.probeHost" to "localhost",
        "sync.shield.controlDomains" to "localhost",
        "sync.shield.dohResolvers" to "http://127.0.0.1:9/dns-query",
    ).onEach { System.setProperty(it.key, it.value) }

    /**
     * Runs [block] with 127.0.0.1:443 behind a middlebox that resets a ClientHello naming [blocked] and passes the
     * rest on to a TLS server (Conscrypt's: Robolectric makes it the EC provider, which SunJSSE's server can't use).
     */
    private fun onSniFilteringNetwork(blocked: String, block: () -> Unit) {
        val store = File.createTempFile("probe", ".p12").apply { delete(); deleteOnExit() }
        ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "probe", "-keyalg", "EC",
            "-dname", "CN=probe", "-keystore", store.path, "-storepass", "secret", "-storetype", "PKCS12",
        ).inheritIO().start().waitFor()
        val keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply {
            init(KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }, "secret".toCharArray())
        }
        val loopback = InetAddress.getByName("127.0.0.1")
        val server = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }.serverSocketFactory.createServerSocket(0, 50, loopback)
        serve(server) { (it as SSLSocket).startHandshake(); it.inputStream.read() }
        val middlebox = ServerSocket(443, 50, loopback)
        serve(middlebox) { s ->
            val input = DataInputStream(s.getInputStream())
            val head = ByteArray(5).also { input.readFully(it) }
            val hello = head + ByteArray(((head[3].toInt() and 0xff) shl 8) or (head[4].toInt() and 0xff)).also { input.readFully(it) }
            if (String(hello, Charsets.ISO_8859_1).contains(blocked)) {
                s.setSoLinger(true, 0)
            } else {
                Socket(loopback, server.localPort).use { up ->
                    up.outputStream.write(hello)
                    thread(isDaemon = true) { runCatching { s.inputStream.copyTo(up.outputStream); up.shutdownOutput() } }
                    up.inputStream.copyTo(s.outputStream)
                }
            }
        }
        try { block() } finally { middlebox.close(); server.close() }
    }

    /** Accepts on [listener] until it closes, running [each] for every connection on a thread of its own. */
    private fun serve(listener: ServerSocket, each: (Socket) -> Unit) = thread(isDaemon = true) {
        while (true) {
            val s = runCatching { listener.accept() }.getOrNull() ?: break
            thread(isDaemon = true) { s.use { runCatching { each(it) } } }
        }
    }

    @After
    fun clear() = props.keys.forEach { System.clearProperty(it) }

    @Test
    fun forensicsReportsSniFilteringWhereOnlyTheRealNameIsReset() {
        onSniFilteringNetwork("localhost") {
            assertEquals("sni_filtering", runBlocking { ShieldController().runForensics() }.sni.classification)
        }
    }
}
