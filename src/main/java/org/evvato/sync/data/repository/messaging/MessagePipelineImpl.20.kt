/*
 * Turns outgoing message content into the plaintext strings that get encrypted, and sets up what
 * sending needs: a session with the recipient and enough local pre-keys. Pending group messages
 * from the server are rewrapped as WsEvent.GroupMessage and handed to receiveGroupMessage.
 * Sessions are created lazily: a recipient with no stored session gets a key bundle fetched from
 * the server before initSession. Text with no metadata goes out unchanged; otherwise text,
 * metadata and attachments are packed into one JSON object, with attachment files inlined as
 * base64 data URIs. Pre-key top-up is best effort and swallows every failure.
 */
package org.evvato.sync.data.repository.messaging

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject
import org.evvato.sync.BuildConfig
import org.evvato.sync.crypto.signal.KeyGenerator
import org.evvato.sync.crypto.signal.SignalManager
import org.evvato.sync.data.model.Attachment
import org.evvato.sync.data.model.EphemeralTtl
import org.evvato.sync.data.model.ReplyTo
import org.evvato.sync.network.api.SyncApi
import org.evvato.sync.network.api.dto.GroupPendingMessageDto
import org.evvato.sync.network.api.dto.ReplenishKeysRequest
import org.evvato.sync.network.ws.WsEvent

@Singleton
class MessagePipelineImpl @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val signalManager: SignalManager,
    private val api: SyncApi,
    private val keyGenerator: KeyGenerator,
) {
    // ── Pending / Offline Queue ──────────────────────────────────────────────

    private suspend fun processGroupPendingMessage(dto: GroupPendingMessageDto) {
        // Copies the dto's id, group, sender user, ciphertext and timestamp straight into the
        // event; the device id is not taken from the dto.
        val event = WsEvent.GroupMessage(
            id = dto.id,
            groupId = dto.groupId,
            senderUserId = dto.fromUser,
            senderDeviceId = "",
            ciphertextB64 = dto.encryptedPayload,
            sentAt = dto.createdAt,
        )
        receiveGroupMessage(event)
    }

    // ── Session ──────────────────────────────────────────────────────────────

    private suspend fun ensureSession(recipientUserId: String) {
        // Returning early means a known recipient costs no network call.
        if (signalManager.hasSession(recipientUserId)) {
            if (BuildConfig.DEBUG) Log.d("MsgPipeline", "[SESSION] Existing session for $recipientUserId")
            // Session already exists — no bundle needed
            return
        }

        if (BuildConfig.DEBUG) Log.d("MsgPipeline", "[SESSION] No session for $recipientUserId, fetching key bundle from server...")

        // Nothing here catches errors, so a failed fetch propagates to the caller and no session
        // is created.
        val keyBundle = api.getKeyBundle(recipientUserId)

        if (BuildConfig.DEBUG) Log.d("MsgPipeline", "[SESSION] Key bundle received for $recipientUserId (hasOneTimePreKey=${keyBundle.oneTimePreKey != null})")

        // signedPreKeyId and registrationId are fixed values, not read from the bundle. When the
        // bundle has no one-time pre-key, both its id and key are passed as null.
        signalManager.initSession(
            recipientUserId = recipientUserId,
            bundle = SignalManager.ServerPreKeyBundle(
                identityKey = keyBundle.identityKey,
                signedPreKey = keyBundle.signedPreKey,
                signedPreKeyId = 1,
                signedPreKeySignature = keyBundle.signedPreKeySignature,
                oneTimePreKeyId = keyBundle.oneTimePreKey?.keyId,
                oneTimePreKey = keyBundle.oneTimePreKey?.publicKey,
                registrationId = 0,
            )
        )
    }

    // ── Pre-key replenishment ────────────────────────────────────────────────

    private suspend fun replenishPreKeysIfNeeded() {
        // Top up when fewer than 20 local pre-keys remain
        try {
            // The threshold is strict: 19 local keys triggers a top-up, 20 does not.
            if (keyGenerator.localPreKeyCount() < 20) {
                val newKeys = keyGenerator.generateReplenishPreKeys()
                // Any exception from counting, generating or uploading is swallowed, so callers
                // never see a failed top-up.
                api.replenishKeys(ReplenishKeysRequest(
                    oneTimePreKeys = newKeys.map {
                        org.evvato.sync.network.api.dto.PreKeyDto(it.keyId, it.publicKey)
                    }
                ))
            }
        } catch (_: Exception) { /* silent background op */ }
    }

    // ── Payload builder ──────────────────────────────────────────────────────

    private fun buildPlaintext(
        text: String,
        ttl: EphemeralTtl,
        attachment: Attachment?,
        burnOnRead: Boolean = false,
        replyTo: ReplyTo? = null,
        msgId: String? = null,
        senderUserId: String? = null,
        attachments: List<Attachment> = emptyList(),
        forwarded: Boolean = false,
        isRich: Boolean = false,
    ): String {
        // The list wins over the single argument: attachments=[a,b] with attachment=c gives [a,b],
        // and c is dropped.
        val allAttachments = if (attachments.isNotEmpty()) attachments else listOfNotNull(attachment)
        val hasAttachment = allAttachments.isNotEmpty()
        val hasTtl = ttl != EphemeralTtl.OFF
        // Only these six conditions select the JSON form; forwarded and isRich are written only
        // when one of them also holds.
        if (msgId == null && !hasTtl && !hasAttachment && !burnOnRead && replyTo == null && senderUserId == null) return text
        // Text beginning with "__call:" is tagged as a call event; all other text is tagged
        // "message".
        val type = if (text.startsWith("__call:")) "call_event" else "message"
        return JSONObject().apply {
            put("__text", text)
            if (msgId != null) put("msg_id", msgId)
            if (senderUserId != null) put("__sender", senderUserId)
            put("type", type)
            if (hasTtl) put("__ttl", ttl.ms)
            if (forwarded) put("__forwarded", true)
            if (isRich) put("__rich", true)
            // With one attachment, burnOnRead goes inside the attachment object; with several, it
            // goes at the top level next to the array.
            if (allAttachments.size == 1) {
                put("attachment", buildAttachmentJson(allAttachments[0]).also { if (burnOnRead) it.put("burnOnRead", true) })
            } else if (allAttachments.size > 1) {
                val arr = org.json.JSONArray()
                allAttachments.forEach { arr.put(buildAttachmentJson(it)) }
                put("attachments", arr)
                if (burnOnRead) put("burnOnRead", true)
            }
            // Optional reply fields are left out when null, and isRich is written only when true.
            if (replyTo != null) put("replyTo", JSONObject().apply {
                put("id", replyTo.id); put("text", replyTo.text); put("from", replyTo.from)
                replyTo.fromNickname?.let { put("fromNickname", it) }
                replyTo.attachmentType?.let { put("attachmentType", it) }
                replyTo.voiceDuration?.let { put("voiceDuration", it) }
                if (replyTo.isRich) put("isRich", true)
            })
        }.toString()
    }

    /**
     * Control payloads carry only a type, the target message id and empty text.
     */
    private fun buildControlPayload(type: String, targetMsgId: String): String =
        JSONObject().apply { put("type", type); put("msg_id", targetMsgId); put("__text", "") }.toString()

    /**
     * Every file-backed variant is read fully and inlined while the JSON is built; Geo carries
     * coordinates only and reads no file.
     */
    private fun buildAttachmentJson(attachment: Attachment): JSONObject = JSONObject().apply {
        when (attachment) {
            is Attachment.Image -> {
                put("type", "image"); put("url", fileToDataUri(attachment.dataUri, attachment.mime))
                put("name", attachment.name); put("mime", attachment.mime)
            }
            is Attachment.Document -> {
                put("type", "document"); put("url", fileToDataUri(attachment.dataUri, attachment.mime))
                put("name", attachment.name); put("size", attachment.size); put("mime", attachment.mime)
            }
            is Attachment.Voice -> {
                put("type", "voice"); put("url", fileToDataUri(attachment.dataUri, attachment.mime))
                put("duration", attachment.duration); put("mime", attachment.mime)
                // Leaves out the waveform when it is null or empty.
                attachment.waveform?.takeIf { it.isNotEmpty() }?.let { put("waveform", org.json.JSONArray(it)) }
            }
            is Attachment.Geo -> {
                put("type", "geo"); put("lat", attachment.lat); put("lng", attachment.lng)
            }
        }
    }

    private fun fileToDataUri(localUri: String, mime: String): String {
        // Strip any query string
        val uriStr = localUri.substringBefore("?")
        val stream = if (uriStr.startsWith("content://"))
            appContext.contentResolver.openInputStream(Uri.parse(uriStr))
        else
            java.io.FileInputStream(Uri.parse(uriStr).path ?: uriStr)
        // A null stream from the resolver raises IllegalStateException with the original URI;
        // FileInputStream throws its own exception for a missing file.
        val bytes = stream?.use { it.readBytes() } ?: error("Cannot open file: $localUri")
        // NO_WRAP keeps the base64 on one line, giving for example "data:image/png;base64,<base64
        // bytes>".
        return "data:$mime;base64,${Base64.encodeToString(bytes, Base64.NO_WRAP)}"
    }
}
