package org.evvato.sync.data.repository.messaging

import android.content.Context
import android.util.Base64
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.Locale
import javax.crypto.AEADBadTagException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import org.evvato.sync.BuildConfig
import org.evvato.sync.call.CallManager
import org.evvato.sync.crypto.keystore.isStorageRecoveryDeferred
import org.evvato.sync.crypto.signal.SignalManager
import org.evvato.sync.data.model.Attachment
import org.evvato.sync.data.model.EncryptedPayload
import org.evvato.sync.data.model.EphemeralTtl
import org.evvato.sync.data.model.ReplyTo
import org.evvato.sync.native_.PhantomCore
import org.evvato.sync.network.ws.WsEvent

@Singleton
class MessagePipelineImpl @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val signalManager: SignalManager,
    private val callManager: CallManager
) {

    // ── TTL + attachment wrapper ──────────────────────────────────────────────

    private fun parseTtlWrapper(plaintext: String): ParsedPayload {
        return try {
            val json = JSONObject(plaintext)
            if (json.has("__text")) {
                val text     = json.getString("__text")
                val ttlMs    = json.optLong("__ttl", 0L)
                val msgId    = json.optString("msg_id").ifEmpty { null }
                val type     = json.optString("type").ifEmpty { "message" }

                val attJson = json.optJSONObject("attachment")
                val attachmentsJson = json.optJSONArray("attachments")

                val parsedAttachments = mutableListOf<Attachment>()

                if (attachmentsJson != null) {
                    for (i in 0 until attachmentsJson.length()) {
                        parseAttachment(attachmentsJson.getJSONObject(i))?.let { parsedAttachments.add(it) }
                    }
                } else if (attJson != null) {
                    parseAttachment(attJson)?.let { parsedAttachments.add(it) }
                }

                val burnOnRead = attJson?.optBoolean("burnOnRead", false) ?: json.optBoolean("burnOnRead", false)

                // First attachment, for single-attachment consumers
                val attachment = parsedAttachments.firstOrNull()

                // Optional sender user id
                val senderUserId = json.optString("__sender").ifEmpty { null }

                // Reply metadata, if this message answers another one
                val replyTo = json.optJSONObject("replyTo")?.let { r ->
                    ReplyTo(
                        id = r.getString("id"),
                        text = r.optString("text", ""),
                        from = r.getString("from"),
                        fromNickname = r.optString("fromNickname").ifEmpty { null },
                        attachmentType = r.optString("attachmentType").ifEmpty { null },
                        voiceDuration = if (r.has("voiceDuration")) r.getInt("voiceDuration") else null,
                        isRich = r.optBoolean("isRich", false),
                    )
                }

                // Forwarded marker
                val isForwarded = json.optBoolean("__forwarded", false)
                // Rich-text (formatted) marker
                val isRich = json.optBoolean("__rich", false)

                val ttl = EphemeralTtl.fromMs(ttlMs)

                ParsedPayload(text, ttl, burnOnRead, attachment, parsedAttachments, replyTo, msgId, type, senderUserId, isForwarded, isRich)
            } else {
                ParsedPayload(plaintext, EphemeralTtl.OFF)
            }
        } catch (_: Exception) {
            ParsedPayload(plaintext, EphemeralTtl.OFF)
        }
    }

    private fun parseAttachment(json: JSONObject): Attachment? {
        return try {
            when (json.optString("type")) {
                "image" -> {
                    val dataUri = json.getString("url")
                    val filename = json.optString("name", "image.jpg")
                    val localUri = saveDataUriToFile(dataUri, filename)
                    Attachment.Image(
                        mimeType = json.optString("mime", "image/jpeg"),
                        filename = filename,
                        localUri = localUri
                    )
                }
                "voice" -> {
                    val dataUri = json.getString("url")
                    val filename = "voice_${System.currentTimeMillis()}.ogg"
                    val localUri = saveDataUriToFile(dataUri, filename)
                    val waveform = json.optJSONArray("waveform")?.let { arr ->
                        MutableList(arr.length()) { i -> arr.getDouble(i).toFloat() }
                    }
                    Attachment.Voice(
                        mimeType = json.optString("mime", "audio/ogg"),
                        durationSeconds = json.optInt("duration", 0),
                        localUri = localUri,
                        waveformData = waveform
                    )
                }
                "document" -> {
                    val dataUri = json.getString("url")
                    val filename = json.optString("name", "document")
                    val localUri = saveDataUriToFile(dataUri, filename)
                    Attachment.Document(
                        mimeType = json.optString("mime", "application/octet-stream"),
                        filename = filename,
                        sizeBytes = json.optLong("size", 0),
                        localUri = localUri
                    )
                }
                "geo" -> Attachment.Geo(
                    lat = json.getDouble("lat"),
                    lng = json.getDouble("lng")
                )
                else -> null
            }
        } catch (e: Exception) {
            android.util.Log.w("MsgPipeline", "Failed to parse attachment: ${e.message}")
            null
        }
    }

    /**
     * Save a base64 data-URI to a local file, return the file URI string.
     * Data format: data:mime;base64,BASE64DATA
     */
    private fun saveDataUriToFile(dataUri: String, filename: String): String {
        val base64Part = dataUri.substringAfter("base64,", "")
        if (base64Part.isEmpty()) return dataUri // not a data-URI, return as-is
        val bytes = Base64.decode(base64Part, Base64.NO_WRAP)
        val dir = File(appContext.filesDir, "attachments")
        dir.mkdirs()
        val file = File(dir, "${System.currentTimeMillis()}_${File(filename).name}")
        if (!file.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
            throw IllegalArgumentException("Attachment path outside attachments directory")
        }
        file.writeBytes(bytes)
        return file.toURI().toString()
    }

    // ── Call text helpers ─────────────────────────────────────────────────────

    /** Flip call direction: outgoing ↔ incoming, missed ↔ outgoing */
    private fun flipCallDirection(text: String): String {
        return when {
            !text.startsWith("__call:") -> text
            text.startsWith("__call:outgoing:") -> text.replaceFirst("__call:outgoing:", "__call:incoming:")
            text == "__call:outgoing" -> "__call:missed"
            text.startsWith("__call:incoming:") -> text.replaceFirst("__call:incoming:", "__call:outgoing:")
            text == "__call:missed" -> "__call:outgoing"
            else -> text
        }
    }

    /** Parse call text for action-card rendering (legacy format support) */
    private fun parseLegacyCallTextForAction(text: String): ParsedCallText? {
        if (!text.startsWith("__call:")) return null
        val parts = text.removePrefix("__call:").split(":")
        val type = parts.getOrNull(0) ?: return null
        val min = parts.getOrNull(1)?.toIntOrNull() ?: 0
        val sec = parts.getOrNull(2)?.toIntOrNull() ?: 0
        val total = min * 60 + sec

        return when {
            type == "missed" -> ParsedCallText("call_voice", "missed", "incoming", 0)
            type == "outgoing" && parts.size < 3 -> ParsedCallText("call_voice", "cancelled", "outgoing", 0)
            type == "outgoing" -> ParsedCallText("call_voice", "answered", "outgoing", total)
            type == "incoming" -> ParsedCallText("call_voice", "answered", "incoming", total)
            else -> null
        }
    }

    // ── Encrypted Call Signals ────────────────────────────────────────────────

    /**
     * Handle incoming encrypted call-signaling envelope.
     * Decrypt via signal first, then dispatch to CallManager.
     */
    suspend fun handleEncryptedCallSignal(event: WsEvent.CallSignal) {
        try {
            val shaped = Base64.decode(event.payload, Base64.NO_WRAP)
            val payload = PhantomCore.unshapeIncoming(shaped) ?: return
            PhantomCore.secureWipe(shaped)

            val json = String(payload, Charsets.UTF_8)
            PhantomCore.secureWipe(payload)

            val envelope = JSONObject(json)
            val encrypted = EncryptedPayload(
                type = envelope.getInt("type"),
                body = envelope.getString("body")
            )

            // Decrypt within per-address mutex
            val plaintext = mutexFor(event.from).withLock {
                signalManager.decrypt(event.from, encrypted)
            }
            val inner = JSONObject(plaintext)

            val innerType = inner.getString("type")
            val data = inner.optString("data", "")
            val isVideo = inner.optBoolean("isVideo", false)

            if (BuildConfig.DEBUG) {
                android.util.Log.d("MsgPipeline", "[CALL-E2E] Received $innerType from=${event.from.take(8)}")
            }

            when (innerType) {
                "call_offer" -> callManager.handleCallOffer(WsEvent.CallOffer(event.from, data, isVideo))
                "call_answer" -> callManager.handleCallAnswer(WsEvent.CallAnswer(event.from, data))
                "call_ice" -> callManager.handleCallIce(WsEvent.CallIce(event.from, data))
                "call_hangup" -> callManager.handleCallHangup(WsEvent.CallHangup(event.from))
                "call_camera" -> callManager.handleCallCamera(WsEvent.CallCamera(event.from, data == "1"))
            }
        } catch (e: Exception) {
            // Storage-recovery errors are re-raised to the caller
            if (isStorageRecoveryDeferred(e)) throw e
            android.util.Log.e("MsgPipeline", "[CALL-E2E] Failed to decrypt call signal: ${e.message}")
            if (isCriticalCryptoError(e)) {
                PhantomCore.emergencyDecommission(appContext)
            }
        }
    }

    /** True for MAC / authentication-tag failures during decryption */
    private fun isCriticalCryptoError(e: Exception): Boolean {
        val message = e.message?.lowercase(Locale.ROOT) ?: ""
        return message.contains("bad mac") ||
            message.contains("mac mismatch") ||
            message.contains("message authentication") ||
            message.contains("tag mismatch") ||
            message.contains("aead") ||
            e is AEADBadTagException
    }
}
