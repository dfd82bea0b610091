// Stand-in for the native core (JNI library PhantomCore, which cannot load on the JVM); see README "Stand-ins".
package org.evvato.sync.native_

import android.content.Context
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicInteger

object PhantomCore {

    /** API base, read on each use; system property `sync.baseUrl` or env `SYNC_BASE_URL`, else the local server stand-in. */
    val baseUrl: String get() = setting("sync.baseUrl", "SYNC_BASE_URL", "http://127.0.0.1:8080/")

    val originServerIp: String = setting("sync.originServerIp", "SYNC_ORIGIN_SERVER_IP", "127.0.0.1")

    val dohBootstrapIpsCsv: String = setting("sync.dohBootstrapIps", "SYNC_DOH_BOOTSTRAP_IPS", "")

    private fun setting(property: String, env: String, default: String): String =
        System.getProperty(property) ?: System.getenv(env) ?: default

    // Shaped payload: MAGIC, payload length (4 bytes), payload, random padding up to a multiple of BLOCK.
    private val MAGIC = byteArrayOf(0x50, 0x53, 0x48, 0x31)
    private const val HEADER = 8
    private const val BLOCK = 256

    private val random = SecureRandom()
    private val shapedSinceDispatch = AtomicInteger()

    /** Nothing to load: the stand-in is plain JVM code. */
    fun init(): Boolean = true

    fun getLoadFailureReason(): String? = null

    /** The padding comes from a SecureRandom, which needs no set-up. */
    fun entropyShaperInit() {}

    fun shapeOutgoing(payload: ByteArray): ByteArray? {
        val size = (HEADER + payload.size + BLOCK - 1) / BLOCK * BLOCK
        val padding = ByteArray(size - HEADER - payload.size).also { random.nextBytes(it) }
        shapedSinceDispatch.incrementAndGet()
        return ByteBuffer.allocate(size).put(MAGIC).putInt(payload.size).put(payload).put(padding).array()
    }

    /** Inverse of [shapeOutgoing]; null for bytes that are not a shaped payload. */
    fun unshapeIncoming(shaped: ByteArray): ByteArray? {
        if (shaped.size < HEADER || shaped.size % BLOCK != 0 || !shaped.copyOfRange(0, 4).contentEquals(MAGIC)) return null
        val length = ByteBuffer.wrap(shaped, 4, 4).int
        if (length < 0 || length > shaped.size - HEADER) return null
        return shaped.copyOfRange(HEADER, HEADER + length)
    }

    fun secureWipe(data: ByteArray?) {
        data?.fill(0)
    }

    /** Status: the number of payloads shaped since the last dispatch. */
    fun dispatchOut(): Int = shapedSinceDispatch.getAndSet(0)

    /** Destroys every Keystore key, database, preferences file and file of the app. */
    fun emergencyDecommission(context: Context) {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        for (alias in ks.aliases().toList()) ks.deleteEntry(alias)
        for (name in context.databaseList()) context.deleteDatabase(name)
        val dataDir = context.applicationInfo.dataDir
        listOf(java.io.File(dataDir, "shared_prefs"), context.filesDir, context.cacheDir, context.noBackupFilesDir)
            .forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
    }
}
