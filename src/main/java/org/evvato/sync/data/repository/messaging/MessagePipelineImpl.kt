/*
 * Holds the shared state of a single message pipeline instance that Hilt builds from crypto,
 * transport, API and storage dependencies. Callers can get one mutex per address to serialize work
 * for that address. Pending acknowledgements are kept as deferreds keyed by string, and a bounded,
 * insertion-ordered set deduplicates message ids under its own lock. Notification events go out
 * through a shared flow. Every collection is concurrent or synchronized because several coroutines
 * can reach it at once.
 */
package org.evvato.sync.data.repository.messaging

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import org.evvato.sync.call.CallManager
import org.evvato.sync.crypto.group.GroupCryptoManager
import org.evvato.sync.crypto.group.GroupKeyDistributor
import org.evvato.sync.crypto.signal.KeyGenerator
import org.evvato.sync.crypto.signal.SignalManager
import org.evvato.sync.data.local.dao.GroupMemberDao
import org.evvato.sync.data.local.dao.GroupMessageDao
import org.evvato.sync.data.local.dao.GroupMessageReadDao
import org.evvato.sync.data.local.dao.MessageActionDao
import org.evvato.sync.data.local.dao.MessageDao
import org.evvato.sync.data.repository.ChatRepository
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.GroupRepository
import org.evvato.sync.data.repository.OutboxRepository
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.network.api.DropApi
import org.evvato.sync.network.api.SyncApi
import org.evvato.sync.network.http.HttpMessenger
import org.evvato.sync.network.http.MessagingTransportPolicy
import org.evvato.sync.network.ws.WsManager

/**
 * As a singleton, one instance and its maps are shared by every class that injects it.
 */
@Singleton
class MessagePipelineImpl @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val signalManager: SignalManager,
    private val groupCryptoManager: GroupCryptoManager,
    private val groupKeyDistributor: GroupKeyDistributor,
    private val wsManager: WsManager,
    private val httpMessenger: HttpMessenger,
    private val transportPolicy: MessagingTransportPolicy,
    private val api: SyncApi,
    private val dropApi: DropApi,
    private val chatRepository: ChatRepository,
    private val contactRepository: ContactRepository,
    private val groupRepository: GroupRepository,
    private val keyGenerator: KeyGenerator,
    private val settingsRepository: SettingsRepository,
    private val callManager: CallManager,
    private val messageActionDao: MessageActionDao,
    private val outboxRepository: OutboxRepository,
    private val groupMemberDao: GroupMemberDao,
    private val groupMessageReadDao: GroupMessageReadDao,
    private val messageDao: MessageDao,
    private val groupMessageDao: GroupMessageDao,
) {
    companion object {
        private const val TAG = "MsgPipeline"
        private const val SENT_TIMEOUT_MS = 30_000L
        private const val PRE_KEY_THRESHOLD = 20
        private const val SIGNED_PRE_KEY_ID_DEFAULT = 1
        /**
         * Cap on the dedup set: adding a 257th distinct id evicts the oldest one.
         */
        private const val MAX_DEDUP_ENTRIES = 256
    }

    /**
     * True while the app is in an active decoy session.
     */
    @Volatile
    var isDecoySession: Boolean = false

    /**
     * Entries are only ever added, so the map gains one Mutex for each distinct address.
     */
    private val peerMutexes = ConcurrentHashMap<String, Mutex>()
    private val pendingSent = ConcurrentHashMap<String, CompletableDeferred<SentAck>>()

    /**
     * computeIfAbsent is atomic on ConcurrentHashMap, so two concurrent callers for the same
     * address always get the same Mutex; a separate get then put could hand out two.
     */
    private fun mutexFor(addressId: String): Mutex =
        peerMutexes.computeIfAbsent(addressId) { Mutex() }

    /**
     * Records [messageId] in the dedup set.
     * Returns true when the id was already present.
     */
    private fun seenBefore(messageId: String): Boolean = synchronized(recentlyProcessedMessageIds) {
        // Check and insert happen as one step under the lock, so of two racing callers with the
        // same id exactly one gets false.
        !recentlyProcessedMessageIds.add(messageId)
    }

    /** Removes [messageId] from the dedup set so it can be processed again. */
    private fun unmarkSeen(messageId: String): Boolean = synchronized(recentlyProcessedMessageIds) {
        // An id that was already evicted from the set also yields false.
        recentlyProcessedMessageIds.remove(messageId)
    }

    /**
     * No replay: events emitted while nothing is collecting are not kept for later collectors.
     */
    private val _notificationEvents = MutableSharedFlow<NotificationEvent>(extraBufferCapacity = 16)
    val notificationEvents: SharedFlow<NotificationEvent> = _notificationEvents.asSharedFlow()

    /**
     * FIFO set that remembers the last [MAX_DEDUP_ENTRIES] message ids; the oldest id is
     * evicted once the limit is exceeded.
     */
    private val recentlyProcessedMessageIds: MutableSet<String> = object : LinkedHashSet<String>() {
        override fun add(element: String): Boolean {
            // A duplicate returns here without reordering, so a repeated id still ages from its
            // first insertion.
            if (!super.add(element)) return false
            // first() is the oldest entry; at 256 entries a new id makes 257, and one removal
            // restores 256.
            while (size > MAX_DEDUP_ENTRIES) {
                remove(first())
            }
            return true
        }
    }

    private val retryAttempts = ConcurrentHashMap<String, Int>()

}
