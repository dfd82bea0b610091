/*
 * Reads every row of the contact, group, message and group message tables through their DAOs, with
 * one suspend call per table. The four calls are not grouped in a transaction here, so a caller
 * that needs the lists to match one another must arrange that itself.
 */
package org.evvato.sync.data.repository

import javax.inject.Inject
import javax.inject.Singleton
import org.evvato.sync.data.local.dao.ContactDao
import org.evvato.sync.data.local.dao.GroupDao
import org.evvato.sync.data.local.dao.GroupMessageDao
import org.evvato.sync.data.local.dao.MessageDao
import org.evvato.sync.data.local.entity.ContactEntity
import org.evvato.sync.data.local.entity.GroupEntity
import org.evvato.sync.data.local.entity.GroupMessageEntity
import org.evvato.sync.data.local.entity.MessageEntity

@Singleton
class BackupRepository @Inject constructor(
    private val contactDao: ContactDao,
    private val groupDao: GroupDao,
    private val messageDao: MessageDao,
    private val groupMessageDao: GroupMessageDao
) {
    suspend fun getAllContacts(): List<ContactEntity> = contactDao.getAll()
    suspend fun getAllGroups(): List<GroupEntity> = groupDao.getAll()
    suspend fun getAllMessages(): List<MessageEntity> = messageDao.getAll()
    suspend fun getAllGroupMessages(): List<GroupMessageEntity> = groupMessageDao.getAll()
}
