/*
 * Declares a closed set of event types, each either a data class holding the values of one event
 * or a data object for an event that carries no values. Because the base class is sealed, a when
 * expression over a WsEvent can list every subclass without an else branch, and adding a subclass
 * makes such expressions fail to compile until the new case is handled. Data classes compare by
 * their field values.
 */
package org.evvato.sync.network.ws

sealed class WsEvent {

    /**
     * The id here is a Long, while later events such as MessageExpired, Reaction and
     * MessageDeleted carry message ids as String, so matching them needs a conversion on one side.
     */
    data class IncomingMessage(
        val id: Long,
        val from: String,
        val payload: String,
        val timestamp: String
    ) : WsEvent()

    /**
     * clientMsgId is nullable, so code that pairs this event with a locally created message must
     * handle a missing id.
     */
    data class MessageSent(
        val messageId: Long,
        val clientMsgId: String?,
        val to: String,
        val timestamp: String
    ) : WsEvent()

    data class MessageDelivered(val messageId: Long, val to: String) : WsEvent()

    data class MessageExpired(val messageId: String, val clientMsgId: String?) : WsEvent()

    data class MessagesRead(val from: String, val lastRead: String) : WsEvent()

    data class Typing(val from: String, val chatId: String?) : WsEvent()

    /**
     * senderInboxQueueId defaults to null, so an instance can be built from userId and nickname
     * alone.
     */
    data class NewContact(
        val userId: String,
        val nickname: String,
        val senderInboxQueueId: String? = null
    ) : WsEvent()

    data class ContactLinkedBy(
        val from: String,
        val senderInboxQueueId: String? = null
    ) : WsEvent()

    data class PeerQueueId(val from: String, val queueId: String) : WsEvent()

    data class UserDeleted(val userId: String) : WsEvent()

    data class UserOnline(val userId: String) : WsEvent()

    data class UserOffline(val userId: String, val lastSeen: String?) : WsEvent()

    data class NicknameUpdate(val userId: String, val nickname: String) : WsEvent()

    data class AvatarUpdate(val from: String, val avatar: String) : WsEvent()

    data class Reaction(
        val messageId: String,
        val from: String,
        val emoji: String,
        val action: String
    ) : WsEvent()

    data class GroupMessage(
        val id: Long,
        val groupId: String,
        val from: String,
        val fromNickname: String,
        val payload: String,
        val timestamp: String
    ) : WsEvent()

    data class GroupMessageDeleted(
        val messageId: String,
        val groupId: String,
        val from: String
    ) : WsEvent()

    data class GroupMessageSent(
        val messageId: Long,
        val clientMsgId: String?,
        val groupId: String,
        val timestamp: String
    ) : WsEvent()

    data class GroupReaction(
        val messageId: String,
        val groupId: String,
        val from: String,
        val emoji: String,
        val action: String
    ) : WsEvent()

    data class GroupRead(val from: String, val groupId: String, val lastRead: String) : WsEvent()

    /**
     * Unlike most events here, the time is an optional Long rather than a String, and KeyChanged
     * follows the same pattern.
     */
    data class GroupDelivered(
        val groupId: String,
        val messageId: Long,
        val deliveredToUserId: String,
        val ts: Long?
    ) : WsEvent()

    data class KeyChanged(val userId: String, val ts: Long?) : WsEvent()

    data class GroupAvatarUpdated(val groupId: String, val updatedAt: String?) : WsEvent()

    /**
     * This carries the avatar itself, whereas GroupAvatarUpdated carries only the group id and an
     * optional update time.
     */
    data class GroupAvatarUpdate(val groupId: String, val avatar: String) : WsEvent()

    data class EditMessageAck(val clientMsgId: String, val accepted: Boolean, val reason: String?) : WsEvent()

    data class MessageDeleted(val messageId: String, val from: String, val chatId: String?) : WsEvent()

    data class MessageEdited(
        val messageId: String,
        val from: String,
        val text: String,
        val editedAt: String
    ) : WsEvent()

    /**
     * isVideo is false when it is not given.
     */
    data class CallOffer(val from: String, val sdp: String, val isVideo: Boolean = false) : WsEvent()
    data class CallAnswer(val from: String, val sdp: String) : WsEvent()
    data class CallIce(val from: String, val candidate: String) : WsEvent()
    data class CallHangup(val from: String) : WsEvent()
    data class CallDismiss(val from: String) : WsEvent()
    data class CallSignal(val from: String, val payload: String) : WsEvent()
    data class CallCamera(val from: String, val on: Boolean) : WsEvent()

    /**
     * Every field except action defaults to null, so an instance may carry nothing but action.
     */
    data class GroupUpdate(
        val action: String,
        val groupId: String? = null,
        val groupName: String? = null,
        val memberId: String? = null,
        val memberNickname: String? = null,
        val changeType: String? = null,
        val actorUserId: String? = null
    ) : WsEvent()

    data class Error(val message: String) : WsEvent()

    /**
     * A data object has a single instance and no fields, so all uses compare equal and toString
     * yields the bare name, such as AuthOk.
     */
    data object AuthOk : WsEvent()

    data object SessionStolen : WsEvent()
    data object Disconnected : WsEvent()
}
