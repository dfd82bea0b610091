/*
 * Sends, fetches and acknowledges relay blobs as JSON frames through a WsSender whose send returns
 * the reply frame. push labels each blob with a fresh UUID; pull merges frames the sender buffered
 * with the reply to its own request, dropping repeated blob ids; ack confirms ids without
 * reporting failures. Blob bytes travel as Base64 text.
 */
package org.evvato.sync.network.relay

import java.util.HashSet
import java.util.UUID

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Relay mailbox over the live socket behind [WsSender]. Request/reply
 * correlation is left to [WsSender.send]; [ackTimeoutMs] is accepted but
 * not used.
 */
@Singleton
class WsRelayChannel @Inject constructor(
    private val ws: WsSender,
) {
    /**
     * Accepts a timeout for callers that pass one, then keeps only ws.
     */
    constructor(
        ws: WsSender,
        @Suppress("UNUSED_PARAMETER") ackTimeoutMs: Long,
    ) : this(ws)

    /**
     * Succeeds with the generated id; a reply without ok true, or any thrown exception, becomes a
     * failure holding the error text or exception.
     */
    suspend fun push(toQueueId: String, blob: ByteArray): Result<String> {
        val blobId = UUID.randomUUID().toString()
        val frame = buildJsonObject {
            put("type", "relay_push")
            put("to_queue_id", toQueueId)
            put("blob_id", blobId)
            put("blob", BASE64.encodeToString(blob))
        }
        return try {
            val ack = ws.send(frame)
            // Only the exact content true counts; a missing field or text such as yes reads as
            // false.
            val ok = ack["ok"]?.jsonPrimitive?.booleanOrNullSafe() ?: false
            if (ok) Result.success(blobId)
            else {
                val err = ack["error"]?.jsonPrimitive?.contentOrNullSafe() ?: "unknown"
                Result.failure(IllegalStateException(err))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun pull(): List<RelayItem> {
        val out = mutableListOf<RelayItem>()
        val seen = HashSet<String>()

        // Take frames already buffered by the sender first; blob ids seen
        // twice are skipped via [seen].
        for (buffered in ws.drainPendingPullFrames()) {
            extractBlobs(buffered, out, seen)
        }

        // Then issue our own pull; if sending fails, return what was drained.
        val frame = buildJsonObject {
            put("type", "relay_pull_req")
        }
        val res = try {
            ws.send(frame)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return out
        }
        extractBlobs(res, out, seen)
        return out
    }

    /**
     * Entries lacking object shape, a blob_id or a blob are skipped; the id is marked seen before
     * the blob is checked, so a later copy with that id is dropped even when this one had no blob.
     */
    private fun extractBlobs(frame: JsonObject, out: MutableList<RelayItem>, seen: MutableSet<String>) {
        val blobs = frame["blobs"] as? JsonArray ?: return
        for (el in blobs) {
            val obj = el as? JsonObject ?: continue
            val blobId = obj["blob_id"]?.jsonPrimitive?.contentOrNullSafe() ?: continue
            if (!seen.add(blobId)) continue
            val blobB64 = obj["blob"]?.jsonPrimitive?.contentOrNullSafe() ?: continue
            // Stays null when absent or given as the text null.
            val from = obj["from_queue_id"]?.jsonPrimitive?.contentOrNullSafe()
            out.add(RelayItem(blobId = blobId, blob = BASE64_DECODER.decode(blobB64), fromQueueId = from))
        }
    }

    suspend fun ack(blobIds: List<String>) {
        if (blobIds.isEmpty()) return
        val frame = buildJsonObject {
            put("type", "relay_ack")
            putJsonArray("blob_ids") { blobIds.forEach { add(it) } }
        }
        // The reply is discarded and send errors are swallowed, so callers never learn whether the
        // acknowledgement arrived.
        runCatching { ws.send(frame) }
    }

    interface WsSender {
        suspend fun send(frame: JsonObject): JsonObject

        /**
         * Frames received without a matching request; [WsRelayChannel.pull]
         * drains these before sending its own request. Defaults to empty.
         */
        fun drainPendingPullFrames(): List<JsonObject> = emptyList()
    }

    companion object {
        const val DEFAULT_ACK_TIMEOUT_MS: Long = 30_000L

        private val BASE64 = java.util.Base64.getEncoder().withoutPadding()
        private val BASE64_DECODER = java.util.Base64.getDecoder()
    }
}

private fun JsonPrimitive.booleanOrNullSafe(): Boolean? = try {
    content.toBooleanStrictOrNull()
} catch (e: Exception) {
    null
}

private fun JsonPrimitive.contentOrNullSafe(): String? = try {
    // JSON null and the string null both have content null, so both yield null.
    content.takeIf { it != "null" }
} catch (e: Exception) {
    null
}
