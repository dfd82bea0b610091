/*
 * Fills an empty local store with fixed demo data, and only in debug builds because the
 * constructor refuses release builds. The data is a login token, PINs, a user id and nickname,
 * contacts, one-to-one chats with messages, groups with members and messages, and invites.
 * seedIfEmpty checks one snapshot of the contact list, so any stored contact skips seeding
 * entirely. The steps run in a fixed order: contacts before chats, and groups before their members
 * and messages. Writes go through the injected repositories, except chat rows, which go straight
 * to ChatDao.
 */
package org.evvato.sync.data.mock

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import org.evvato.sync.BuildConfig
import org.evvato.sync.crypto.pin.PinManager
import org.evvato.sync.data.local.dao.ChatDao
import org.evvato.sync.data.local.entity.ChatEntity
import org.evvato.sync.data.repository.AuthRepository
import org.evvato.sync.data.repository.ChatRepository
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.GroupRepository
import org.evvato.sync.data.repository.InviteRepository
import org.evvato.sync.data.repository.SettingsRepository

@Singleton
class MockDataSeeder @Inject constructor(
    private val contactRepository: ContactRepository,
    private val chatRepository: ChatRepository,
    private val groupRepository: GroupRepository,
    private val inviteRepository: InviteRepository,
    private val settingsRepository: SettingsRepository,
    private val authRepository: AuthRepository,
    private val pinManager: PinManager,
    private val chatDao: ChatDao
) {
    init {
        // check throws IllegalStateException when DEBUG is false, so constructing this class in a
        // release build fails before any demo data can be written.
        check(BuildConfig.DEBUG) { "MockDataSeeder must not be used in release builds" }
    }

    suspend fun seedIfEmpty() {
        // first() suspends until the flow emits once and uses that snapshot; only contacts are
        // checked, not chats, groups or invites.
        val existing = contactRepository.observeAll().first()
        if (existing.isNotEmpty()) {
            Log.d(TAG, "Database already has ${existing.size} contacts, skipping seed")
            return
        }

        Log.d(TAG, "Seeding mock data...")

        // Auth and PIN state is written before any content; if a later step throws, these stay
        // set, and the next call reseeds only if no contact got stored.
        authRepository.authToken = "mock-dev-token-phantom"
        pinManager.setupPins("1111", "2222", "3333")
        settingsRepository.setPinSetupDone(true)
        Log.d(TAG, "Mock auth + PINs configured (primary=1111)")

        settingsRepository.setUserId("self-user-id-001")
        settingsRepository.setNickname("phantom_dev")

        val contacts = MockDataFactory.contacts()
        contactRepository.upsertAll(contacts)
        Log.d(TAG, "Seeded ${contacts.size} contacts")

        // Each key serves as both the chat row's contactId and the recipient passed to
        // sendMessage.
        val messageMap = mapOf(
            "user-alice-001" to MockDataFactory.messagesForAlice(),
            "user-bob-002" to MockDataFactory.messagesForBob(),
            "user-carol-003" to MockDataFactory.messagesForCarol(),
            "user-david-004" to MockDataFactory.messagesForDavid(),
            "user-eve-005" to MockDataFactory.messagesForEve(),
            "user-frank-006" to MockDataFactory.messagesForFrank(),
            "user-grace-007" to MockDataFactory.messagesForGrace()
        )

        messageMap.forEach { (recipientId, messages) ->
            val lastActivity = messages.maxOfOrNull { it.timestamp } ?: System.currentTimeMillis()
            // Unread counts are fixed per chat; any id not listed gets 0.
            val unread = when (recipientId) {
                "user-alice-001" -> 3
                "user-bob-002" -> 1
                "user-eve-005" -> 1
                "user-grace-007" -> 2
                else -> 0
            }
            // The chat row is upserted before its messages, which are then sent one by one in list
            // order.
            chatDao.upsert(
                ChatEntity(
                    contactId = recipientId,
                    unreadCount = unread,
                    lastActivity = lastActivity
                )
            )
            messages.forEach { message ->
                chatRepository.sendMessage(message, recipientId)
            }
        }
        // The total is the sum of the per-chat list sizes and is used only for the log line.
        val totalMessages = messageMap.values.sumOf { it.size }
        Log.d(TAG, "Seeded $totalMessages messages across ${messageMap.size} chats")

        val groups = MockDataFactory.groups()
        groups.forEach { groupRepository.upsert(it) }

        // Members are attached by fixed group id after every group from groups() has been
        // upserted.
        groupRepository.upsertMembers("group-ops-001", MockDataFactory.membersForOps())
        groupRepository.upsertMembers("group-dev-002", MockDataFactory.membersForDev())
        groupRepository.upsertMembers("group-relay-003", MockDataFactory.membersForRelay())
        groupRepository.upsertMembers("group-security-004", MockDataFactory.membersForSecurity())
        groupRepository.upsertMembers("group-infra-005", MockDataFactory.membersForInfra())

        // Group messages are passed without a target id, unlike one-to-one messages above.
        MockDataFactory.groupMessagesForOps().forEach { groupRepository.sendMessage(it) }
        MockDataFactory.groupMessagesForDev().forEach { groupRepository.sendMessage(it) }
        MockDataFactory.groupMessagesForRelay().forEach { groupRepository.sendMessage(it) }
        MockDataFactory.groupMessagesForSecurity().forEach { groupRepository.sendMessage(it) }
        MockDataFactory.groupMessagesForInfra().forEach { groupRepository.sendMessage(it) }
        Log.d(TAG, "Seeded ${groups.size} groups with messages")

        val invites = MockDataFactory.invites()
        // Invites are written last, so a failure earlier leaves none stored.
        inviteRepository.upsertAll(invites)
        Log.d(TAG, "Seeded ${invites.size} invites")

        Log.d(TAG, "Mock data seeding complete")
    }

    companion object {
        private const val TAG = "MockDataSeeder"
    }
}
