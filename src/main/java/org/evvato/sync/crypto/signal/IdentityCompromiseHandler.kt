package org.evvato.sync.crypto.signal

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.NotificationCompat

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.evvato.sync.R
import org.evvato.sync.data.local.dao.ContactDao
import org.evvato.sync.data.local.dao.GroupDao
import org.evvato.sync.data.local.dao.MessageDao
import org.evvato.sync.data.local.entity.MessageEntity

/**
 * Reaction to a changed Signal identity key for a known contact.
 *
 *  - The contact is marked compromised.
 *  - The contact's group memberships are marked compromised too.
 *  - An in-app system chat message is written into the conversation.
 *  - A notification-channel alert fires.
 *
 * [onIdentityChanged] may be called from any thread; the work always runs
 * on [scope]'s IO-backed supervisor scope.
 */
@Singleton
class IdentityCompromiseHandler @Inject constructor(
    @ApplicationContext private val context: Context,
    private val contactDao: ContactDao,
    private val groupDao: GroupDao,
    private val messageDao: MessageDao
) {

    // Supervisor + IO: a single failing handle() launch must not cancel
    // this handler's own scope for the rest of the process lifetime, and
    // the work (several Room writes) must never touch the main thread.
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Serialises handle() so the compromised check and the mark happen as one step.
    private val handleMutex = Mutex()

    /** Entry point — [userId]'s Signal identity key just changed. */
    fun onIdentityChanged(userId: String) {
        scope.launch {
            try {
                handleMutex.withLock { handle(userId) }
            } catch (t: Throwable) {
                Log.e(TAG, "Failed to process identity change for $userId", t)
            }
        }
    }

    private suspend fun handle(userId: String) {
        // Idempotent: a second identity change for an already-handled
        // (same) contact shouldn't spam duplicate chat messages or
        // notifications.
        if (contactDao.isCompromised(userId) == true) {
            Log.d(TAG, "Already compromised: $userId -- skipping")
            return
        }

        // Unknown users are dropped before any write, so no group or message rows are touched for
        // them.
        val contact = contactDao.getById(userId)
        if (contact == null) {
            // Only known contacts are handled.
            Log.w(TAG, "Identity change for unknown user $userId -- ignored")
            return
        }

        // Mark the contact compromised.
        contactDao.markCompromised(userId)

        // Also flip any group memberships involving this contact.
        groupDao.markMembershipsCompromised(userId)

        // In-app system chat message + push notification.
        val now = System.currentTimeMillis()
        // The content is the plain marker rather than ciphertext; readers use isMarker to tell it
        // apart from real messages.
        messageDao.upsert(
            MessageEntity(
                id = "compromised-$userId-$now",
                chatId = userId,
                fromUser = userId,
                toUser = userId,
                text = MARKER_PREFIX,
                timestamp = now,
                status = "Delivered"
            )
        )

        // Name order: a non-blank alias, then a non-blank nickname, then the first 8 characters of
        // the userId.
        val displayName = contact.alias?.takeIf { it.isNotBlank() }
            ?: contact.nickname.ifBlank { userId.take(8) }
        postNotification(userId, displayName)

        Log.w(TAG, "Marked $userId as compromised")
    }

    private fun postNotification(userId: String, displayName: String) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        ensureChannel(nm)

        // Tapping the alert opens the app.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        launch?.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        val pending = launch?.let {
            // The request code is per contact, so FLAG_UPDATE_CURRENT replaces only this contact's
            // intent, not another's; two userIds with the same hash would still share one.
            PendingIntent.getActivity(
                context,
                userId.hashCode(),
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(context.getString(R.string.compromised_notif_title))
            .setContentText(context.getString(R.string.compromised_notif_body, displayName))
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    context.getString(R.string.compromised_notif_big, displayName)
                )
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ERROR)
            .setAutoCancel(true)
        pending?.let { builder.setContentIntent(it) }

        // One notification per contact: a repeat for the same userId replaces it. Int addition
        // wraps on overflow, so the id can be negative.
        nm.notify(NOTIF_ID_PREFIX + userId.hashCode(), builder.build())
    }

    private fun ensureChannel(nm: NotificationManager) {
        // A channel's importance cannot be raised after creation, so changing these settings needs
        // a new CHANNEL_ID.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.compromised_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = context.getString(R.string.compromised_channel_desc)
            enableVibration(true)
        }
        nm.createNotificationChannel(channel)
    }

    companion object {
        private const val TAG = "IdentityCompromise"

        /**
         * Content of the system chat message written when a contact's
         * identity key changes.
         */
        const val MARKER_PREFIX = "__compromised"

        private const val CHANNEL_ID = "phantom_compromised_v1"
        private const val NOTIF_ID_PREFIX = 900000 // offset added to the notification id

        /**
         * Exact match only; any text that merely starts with the marker is not treated as one.
         */
        fun isMarker(text: String): Boolean = text == MARKER_PREFIX
    }
}
