package org.evvato.sync.data.repository

import javax.inject.Inject
import javax.inject.Singleton
import org.evvato.sync.data.local.dao.GroupMessageDao
import org.evvato.sync.data.local.dao.MessageDao

/**
 * Aggregates both DAOs so callers see attachments across direct and group chats as one set.
 */
@Singleton
class StorageRepository @Inject constructor(
	private val messageDao:      MessageDao,
	private val groupMessageDao: GroupMessageDao,
) {
	/** Collects all attachment JSON strings from both message tables. */
	suspend fun getAllAttachmentJsons(): List<String> =
		messageDao.getAllAttachmentJsons() + groupMessageDao.getAllAttachmentJsons()

	/** Deletes image messages from both message tables. */
	suspend fun deleteImageMessages() {
		// Direct and group messages live in separate tables, so each delete must hit both DAOs;
		// the two calls are not in one transaction.
		messageDao.deleteImageMessages()
		// Photo rows made by Message.toEntity carry type 'image' (their text is the caption).
		messageDao.deleteByType("image")
		groupMessageDao.deleteImageMessages()
	}

	/** Deletes document messages from both message tables. */
	suspend fun deleteDocumentMessages() {
		messageDao.deleteDocumentMessages()
		groupMessageDao.deleteDocumentMessages()
		// Group rows made by GroupMessage.toEntity name Attachment.Document by its serial name.
		groupMessageDao.deleteByAttachmentType("document")
	}

	/**
	 * Deletes voice messages from both message tables, direct first, then group.
	 */
	suspend fun deleteVoiceMessages() {
		messageDao.deleteVoiceMessages()
		groupMessageDao.deleteVoiceMessages()
		// Group rows made by GroupMessage.toEntity name Attachment.Voice by its serial name.
		groupMessageDao.deleteByAttachmentType("voice")
	}
}
