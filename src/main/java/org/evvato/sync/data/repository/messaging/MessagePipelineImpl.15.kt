package org.evvato.sync.data.repository.messaging

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject
import org.evvato.sync.BuildConfig
import org.evvato.sync.data.local.dao.GroupMessageReadDao
import org.evvato.sync.data.local.entity.GroupMessageReadEntity
import org.evvato.sync.data.repository.ChatRepository
import org.evvato.sync.data.repository.GroupRepository
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.network.ws.WsEvent

@Singleton
class MessagePipelineImpl @Inject constructor(
    internal val chatRepository: ChatRepository,
    internal val groupRepository: GroupRepository,
    private val settingsRepository: SettingsRepository,
    private val groupMessageReadDao: GroupMessageReadDao
) {

    companion object {
        private const val TAG = "MsgPipeline"
    }
    internal val pendingSent = ConcurrentHashMap<String, CompletableDeferred<SentAck>>()

    internal fun handleSent(event: WsEvent.MessageSent) {
        val cmid = event.clientMsgId ?: return
        pendingSent.remove(cmid)?.complete(SentAck(event.messageId, event.timestamp))
    }

    internal fun handleGroupSent(event: WsEvent.GroupMessageSent) {
        if (BuildConfig.DEBUG) Log.d(TAG, "[GROUP-SENT] received clientMsgId=${event.clientMsgId} serverId=${event.messageId} pendingKeys=${pendingSent.keys}")
        val cmid = event.clientMsgId ?: return
        pendingSent.remove(cmid)?.complete(SentAck(event.messageId, event.timestamp))
    }

    internal suspend fun handleDelivered(event: WsEvent.MessageDelivered) {
        val updated = chatRepository.updateStatusByServerSeq(event.messageId, "DELIVERED".lowercase())
        Log.d(TAG, "[DELIVERED] server_seq=${event.messageId} rows=$updated")
    }

    // Все исходящие сообщения до last_read_seq включительно помечаются прочитанными.
    internal suspend fun handleRead(event: WsEvent.MessagesRead) {
        chatRepository.markRead(event.from)
        val lastReadSeq = event.lastRead.toLongOrNull() ?: return
        val updated = chatRepository.markOutgoingReadUpTo(event.from, lastReadSeq, "READ".lowercase())
        Log.d(TAG, "[READ] peer=${event.from.take(8)} last_read_seq=$lastReadSeq rows=$updated")
    }

    internal suspend fun handleGroupRead(event: WsEvent.GroupRead) {
        val lastReadSeq = event.lastRead.toLongOrNull() ?: return
        val updated = groupRepository.markOutgoingGroupReadUpTo(event.groupId, lastReadSeq, "READ".lowercase())
        // Пишем в group_message_reads пары (msg, reader) для своих сообщений
        // до last_read_seq. Один читатель на пачку.
        val selfId = settingsRepository.getUserId().first() ?: return
        val ownMessages = groupRepository.getOwnGroupMessagesUpTo(event.groupId, selfId, lastReadSeq)
        val now = System.currentTimeMillis()
        for (m in ownMessages) {
            groupMessageReadDao.insert(GroupMessageReadEntity(m.id, event.from, now))
        }
        Log.d(TAG, "[GROUP-READ] reader=${event.from.take(8)} group=${event.groupId.take(8)} last_read_seq=$lastReadSeq rows=$updated persistedReaders=${ownMessages.size}")
    }

    // ──────────────────────────────────────────────────────────────
    // Remote delete / edit / reactions
    // ──────────────────────────────────────────────────────────────

    /**
     * Удалить сообщение, пришедшее с сервера (удалённый пир написал
     * delete_message).
     */
    internal suspend fun handleRemoteDelete(event: WsEvent.MessageDeleted) {
        Log.d(TAG, "Remote delete_message: id=${event.messageId} from=${event.from.take(8)}")
        chatRepository.deleteMessage(event.messageId)
    }

    internal suspend fun handleRemoteGroupDelete(event: WsEvent.GroupMessageDeleted) {
        Log.d(TAG, "Remote group_delete_message: id=${event.messageId} group=${event.groupId.take(8)}")
        groupRepository.deleteMessage(event.messageId)
    }

    /**
     * Обновить текст сообщения, пришедший с сервера (удалённый пир
     * написал edit_message).
     */
    internal suspend fun handleRemoteEdit(event: WsEvent.MessageEdited) {
        Log.d(TAG, "Remote edit_message: id=${event.messageId} from=${event.from.take(8)}")
        chatRepository.updateText(event.messageId, event.text)
    }

    /**
     * Обновить реакции на сообщение.
     * Загружает текущие реакции → объединяет → обновляет.
     */
    internal suspend fun handleRemoteReaction(event: WsEvent.Reaction) {
        Log.d(TAG, "Remote reaction: id=${event.messageId} from=${event.from.take(8)} emoji=${event.emoji} action=${event.action}")
        val msg = chatRepository.getMessageById(event.messageId) ?: return

        val existing: Map<String, MutableList<String>> = try {
            msg.reactionsJson?.let { json ->
                val arrays = JSONObject(json)
                buildMap<String, MutableList<String>> {
                    val keys = arrays.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val arr = arrays.getJSONArray(key)
                        val list = mutableListOf<String>()
                        for (i in 0 until arr.length()) list.add(arr.getString(i))
                        put(key, list)
                    }
                }
            } ?: emptyMap()
        } catch (_: Exception) {
            emptyMap()
        }

        val mutable = existing.toMutableMap()
        val users = mutable.getOrPut(event.emoji) { mutableListOf() }
        if (event.action == "remove") {
            users.remove(event.from)
            if (users.isEmpty()) mutable.remove(event.emoji)
        } else {
            if (event.from !in users) users.add(event.from)
        }

        val newJson = if (mutable.isEmpty()) null else {
            JSONObject(mutable.mapValues { (_, v) -> JSONArray(v) }).toString()
        }
        chatRepository.updateReactions(event.messageId, newJson)
    }
}
