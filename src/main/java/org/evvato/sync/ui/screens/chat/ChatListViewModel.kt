/*
 * Turns the chat repository's preview rows into display-ready chat rows, filters them by the
 * session's app mode and the search text, and exposes the results as StateFlows for the chat list
 * screen. Connection and tunnel state are passed through from WsManager and TunnelSelector. A
 * debounced message search runs from the same query flow as the name filter. Archive, unarchive
 * and delete actions each run in their own coroutine in viewModelScope.
 */
package org.evvato.sync.ui.screens.chat

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.evvato.sync.R
import org.evvato.sync.data.model.ChatPreviewData
import org.evvato.sync.data.repository.AppMode
import org.evvato.sync.data.repository.ChatRepository
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.GroupRepository
import org.evvato.sync.data.repository.SessionState
import org.evvato.sync.network.router.TunnelSelector
import org.evvato.sync.network.router.TunnelSelectorState
import org.evvato.sync.network.ws.WsManager
import org.evvato.sync.ui.components.TunnelSelectionProgress
import org.evvato.sync.ui.components.richtext.stripHtmlForPreview

@OptIn(ExperimentalCoroutinesApi::class)
@HiltViewModel
class ChatListViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    internal val chatRepository: ChatRepository,
    internal val contactRepository: ContactRepository,
    internal val groupRepository: GroupRepository,
    val sessionState: SessionState,
    private val wsManager: WsManager,
    private val tunnelSelector: TunnelSelector,
) : ViewModel() {

    /**
     * These are WsManager's own flows, passed through with no mapping or extra state.
     */
    val isConnected = wsManager.connected
    val offlineGapMs = wsManager.offlineGapMs
    val sessionStolen = wsManager.sessionStolen
    val tunnelDown = wsManager.tunnelDown
    val noInternet = wsManager.noInternet
    val exactAlarmMissing = wsManager.exactAlarmMissing
    val nextRetryAtMs = wsManager.nextRetryAtMs

    /**
     * Collection starts eagerly when the ViewModel is created and lasts until viewModelScope is
     * cancelled; the value is null until the collector emits.
     */
    val routerCycling: StateFlow<TunnelSelectionProgress?> =
        flow { tunnelSelector.state.collect(TunnelProgressCollector(this)) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    fun dismissOfflineGap() = wsManager.clearOfflineGap()
    fun reclaimSession() = wsManager.reclaimSession()

    /**
     * True only while the selector is in AllTiersExhausted, and false before its first state
     * arrives.
     */
    val routerNoMethodWorks: StateFlow<Boolean> = tunnelSelector.state
        .map { it is TunnelSelectorState.AllTiersExhausted }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * A single query source drives both the chat-name filter in chats and the debounced
     * messageSearchResults.
     */
    private val searchQuery = MutableStateFlow("")

    /**
     * Each combine step re-emits when any input changes, using the latest value of each input.
     * WhileSubscribed(5_000) keeps the repository query running for 5 seconds after the last
     * collector leaves, so a quick resubscribe does not restart it.
     */
    val chats: StateFlow<List<ChatItem>> = chatRepository
        .observeChatsWithPreview()
        .map { rows -> rows.map { toChatItem(it) } }
        .combine(sessionState.appMode) { items, appMode ->
            filterChatsForMode(items, appMode).filter {
                // Ids with the group: prefix, and other ids starting with ble, pass only in
                // PRIMARY mode; all other ids pass this check. For example, outside PRIMARY,
                // "group:x" is dropped and "alice" is kept.
                if (it.contactId.startsWith("group:")) appMode == AppMode.PRIMARY
                else !it.contactId.startsWith("ble") || appMode == AppMode.PRIMARY
            }
        }
        .combine(searchQuery) { items, query ->
            if (query.isBlank()) items
            else items.filter {
                // The match runs against the formatted preview, not the raw message. So an image
                // chat matches the localized photo label, and text cut off beyond 80 characters
                // cannot match.
                it.name.contains(query, ignoreCase = true) ||
                    it.lastMessageText?.contains(query, ignoreCase = true) == true
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * This is summed over the already filtered list, so a non-blank search query also shrinks the
     * unread total.
     */
    val totalUnread: StateFlow<Int> = chats
        .map { items -> items.sumOf { it.unreadCount } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    /**
     * This uses the same mode rules as chats but applies no search filter.
     */
    val archivedChats: StateFlow<List<ChatItem>> = chatRepository
        .observeArchivedChatsWithPreview()
        .map { rows -> rows.map { toChatItem(it) } }
        .combine(sessionState.appMode) { items, appMode ->
            filterArchivedChats(items, appMode).filter {
                if (it.contactId.startsWith("group:")) appMode == AppMode.PRIMARY
                else !it.contactId.startsWith("ble") || appMode == AppMode.PRIMARY
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * This is the element type of messageSearchResults.
     */
    data class MessageSearchResult(
        val chatId: String,
        val chatName: String,
        val messageId: String,
        val snippet: String,
        val timestamp: Long,
        val isGroup: Boolean,
        val avatarUri: String? = null,
    )

    /**
     * StateFlow ignores a value equal to the current one, so setting the same text again triggers
     * nothing downstream.
     */
    fun onSearchChange(query: String) { searchQuery.value = query }

    val currentQuery: StateFlow<String> = searchQuery

    /**
     * Only a query left unchanged for 300 ms passes through. Typing "ab", then "abc", then back to
     * "ab" within that window yields no new search, because distinctUntilChanged sees "ab" again.
     * flatMapLatest cancels a running search when a newer query arrives. The trim happens after
     * the distinct check, so "abc " still triggers a search after "abc".
     */
    @OptIn(kotlinx.coroutines.FlowPreview::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    val messageSearchResults: StateFlow<List<MessageSearchResult>> = searchQuery
        .debounce(300)
        .distinctUntilChanged()
        .flatMapLatest { query ->
            if (query.isBlank()) flowOf(emptyList<MessageSearchResult>())
            else flow { emitSearch(this, query.trim()) }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun archiveContact(contactId: String) {
        // The two calls run in sequence in one coroutine; if the contact archive throws, the chat
        // flag is not set.
        viewModelScope.launch { contactRepository.archive(contactId); chatRepository.setArchived(contactId, true) }
    }

    fun unarchiveContact(contactId: String) {
        // This mirrors archiveContact in the same order, clearing the chat flag after the contact
        // is unarchived.
        viewModelScope.launch { contactRepository.unarchive(contactId); chatRepository.setArchived(contactId, false) }
    }

    fun deleteChats(contactIds: Set<String>) {
        // The delete is not awaited by the caller, and it is cancelled along with viewModelScope
        // if the ViewModel is cleared.
        viewModelScope.launch { chatRepository.deleteChats(contactIds) }
    }

    /**
     * The name falls back from alias to nickname to the raw contactId. The time falls back to
     * lastActivity. A null shield flag counts as shielded, and other null flags count as false.
     * longAbsence uses whole days from integer division, so 29.9 days gives 29, which is false. It
     * is also false when lastSeen is null or the contact is deleted.
     */
    private fun toChatItem(preview: ChatPreviewData): ChatItem = ChatItem(
        contactId = preview.contactId,
        name = preview.contactAlias ?: preview.contactNickname ?: preview.contactId,
        lastMessageText = formatPreview(preview.lastMsgText, preview.lastMsgBurned ?: false, preview.lastMsgAttachmentJson),
        lastMessageTime = preview.lastMsgTimestamp ?: preview.lastActivity,
        unreadCount = preview.unreadCount,
        isOnline = preview.contactIsOnline ?: false,
        muted = preview.muted,
        isShielded = preview.contactIsShielded ?: true,
        compromised = preview.contactCompromised ?: false,
        deleted = preview.contactDeleted ?: false,
        longAbsence = (preview.contactLastSeen?.let { ls ->
            (System.currentTimeMillis() - ls) / (1000L * 60 * 60 * 24) >= 30
        } ?: false) && !(preview.contactDeleted ?: false),
        avatarUri = preview.contactAvatarUri,
        archivedLocally = preview.contactArchivedLocally ?: false,
    )

    /**
     * The order of checks sets precedence: null when there is neither text nor attachment, then
     * burned, then attachment type, then call record, then plain text.
     */
    private fun formatPreview(text: String?, burned: Boolean, attachmentJson: String?): String? {
        if (text == null && attachmentJson == null) return null
        // A burned message hides its attachment type as well as its text.
        if (burned) return appContext.getString(R.string.preview_burned)
        if (attachmentJson != null) {
            return when {
                // This is a substring check on the raw JSON, with and without a space after the
                // colon. The first type found wins, in the order image, voice, geo, document.
                attachmentJson.contains("\"type\":\"image\"", ignoreCase = true) ||
                attachmentJson.contains("\"type\": \"image\"", ignoreCase = true) ->
                    appContext.getString(R.string.preview_photo)
                attachmentJson.contains("\"type\":\"voice\"", ignoreCase = true) ||
                attachmentJson.contains("\"type\": \"voice\"", ignoreCase = true) ->
                    appContext.getString(R.string.preview_voice)
                attachmentJson.contains("\"type\":\"geo\"", ignoreCase = true) ||
                attachmentJson.contains("\"type\": \"geo\"", ignoreCase = true) ->
                    appContext.getString(R.string.preview_location)
                // Document attachments and unrecognized types get the same file label, with an
                // empty format argument.
                attachmentJson.contains("\"type\":\"document\"", ignoreCase = true) ||
                attachmentJson.contains("\"type\": \"document\"", ignoreCase = true) ->
                    appContext.getString(R.string.preview_file, "")
                else -> appContext.getString(R.string.preview_file, "")
            }
        }
        // Call records are only recognized when the message has no attachment.
        if (text != null && text.startsWith("__call:")) {
            return formatCallPreview(text)
        }
        // The 80-character cut is applied after HTML is stripped, so it counts visible characters.
        return text?.let { stripHtmlForPreview(it) }?.take(80)
    }

    /**
     * Format call record for chat list preview.
     */
    private fun formatCallPreview(text: String): String {
        // For example, "__call:outgoing:02:15" splits into [outgoing, 02, 15] and yields the
        // outgoing label followed by "02:15".
        val parts = text.removePrefix("__call:").split(":")
        val type = parts.getOrNull(0) ?: "missed"
        // A duration needs at least three parts; parts beyond the third are ignored.
        val duration = if (parts.size >= 3) "${parts[1]}:${parts[2]}" else null
        return when {
            type == "missed" -> appContext.getString(R.string.call_status_missed)
            type == "outgoing" && duration != null ->
                "${appContext.getString(R.string.call_direction_outgoing)} $duration"
            type == "incoming" && duration != null ->
                "${appContext.getString(R.string.call_direction_incoming)} $duration"
            // An outgoing call without a duration shows as cancelled. An incoming call without a
            // duration, or any unknown type, falls through to missed.
            type == "outgoing" ->
                appContext.getString(R.string.call_status_cancelled)
            else ->
                appContext.getString(R.string.call_status_missed)
        }
    }

    /**
     * One row of the chat list, built by toChatItem; the isShielded default of true matches its
     * null fallback.
     */
    data class ChatItem(
        val contactId: String,
        val name: String,
        val lastMessageText: String?,
        val lastMessageTime: Long?,
        val unreadCount: Int,
        val isOnline: Boolean,
        val muted: Boolean,
        val isShielded: Boolean = true,
        val compromised: Boolean = false,
        val deleted: Boolean = false,
        val longAbsence: Boolean = false,
        val avatarUri: String? = null,
        val archivedLocally: Boolean = false,
    )
}
