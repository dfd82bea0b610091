/*
 * Streams call entries and the missed-call count from the message action DAO, and deletes calls by
 * removing their messages through the message DAO.
 */
package org.evvato.sync.data.repository

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import org.evvato.sync.data.local.dao.MessageActionDao
import org.evvato.sync.data.local.dao.MessageDao
import org.evvato.sync.data.local.dao.MessageWithCallAction

@Singleton
class CallHistoryRepository @Inject constructor(
    private val messageActionDao: MessageActionDao,
    private val messageDao: MessageDao
) {
    fun observeAllCalls(): Flow<List<MessageWithCallAction>> =
        messageActionDao.observeAllCalls()

    fun observeMissedCount(): Flow<Int> =
        messageActionDao.observeMissedCount()

    /**
     * Deletes one id at a time with no transaction, so a failure partway leaves the earlier ids
     * deleted; an empty set does nothing.
     */
    suspend fun deleteCalls(ids: Set<String>) {
        for (id in ids) {
            messageDao.delete(id)
        }
    }
}
