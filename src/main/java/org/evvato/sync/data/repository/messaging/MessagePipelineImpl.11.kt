/*
 * Shares this device's inbox queue id with contacts over the WebSocket connection. Settings supply
 * or create the id, the contact store picks who is due, and each successful send is stamped back
 * into the store.
 */
package org.evvato.sync.data.repository.messaging

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import org.evvato.sync.BuildConfig
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.network.ws.WsManager

@Singleton
class MessagePipelineImpl @Inject constructor(
    private val wsManager: WsManager,
    private val contactRepository: ContactRepository,
    private val settingsRepository: SettingsRepository
) {

    /** Sends our inbox queue id to every contact not synced in the last seven days
     *  and records the sync time for each contact the message went out to. */
    internal suspend fun exchangeQueueIds() {
        try {
            val myQid = settingsRepository.ensureMyInboxQueueId()
            // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; the Long operand makes the final product a
            // Long.
            val sevenDaysMs = 7 * 24 * 60 * 60 * 1000L
            val since = System.currentTimeMillis() - sevenDaysMs
            val contacts = contactRepository.findUnsyncedSince(since)
            for (c in contacts) {
                val sent = wsManager.send("queue_id_exchange", mapOf(
                    "to" to c.userId,
                    "my_inbox_queue_id" to myQid
                ))
                if (sent) {
                    // The time is stamped only after a successful send, so contacts whose send
                    // failed stay unsynced and are picked again on the next call.
                    contactRepository.setQueueIdSyncedAt(c.userId, System.currentTimeMillis())
                    if (BuildConfig.DEBUG) Log.d("MsgPipeline", "[RELAY] queue_id_exchange sent to=${c.userId.take(8)}")
                } else {
                    if (BuildConfig.DEBUG) Log.w("MsgPipeline", "[RELAY] queue_id_exchange send failed for ${c.userId.take(8)}")
                }
            }
        } catch (e: Exception) {
            // Any exception ends the whole pass, including one thrown by the id lookup, but
            // contacts already stamped keep their new sync time.
            if (BuildConfig.DEBUG) Log.w("MsgPipeline", "[RELAY] exchangeQueueIds failed: ${e.message}")
        }
    }
}
