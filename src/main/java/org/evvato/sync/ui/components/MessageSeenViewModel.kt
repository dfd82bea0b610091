/*
 * Maps one message's read records into a live list of reader rows, attaching each reader's contact
 * display name and avatar.
 */
package org.evvato.sync.ui.components

import androidx.lifecycle.ViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.evvato.sync.data.local.dao.GroupMessageReadDao
import org.evvato.sync.data.repository.ContactRepository

class MessageSeenViewModel @Inject constructor(
    private val groupMessageReadDao: GroupMessageReadDao,
    private val contactRepository: ContactRepository,
) : ViewModel() {

    /**
     * Each DAO emission repeats the contact lookup per reader, keeping the DAO's order and count;
     * an unknown contact yields null name and avatar.
     */
    fun readersFor(messageId: String): Flow<List<MessageReaderUi>> =
        groupMessageReadDao.observeReadersFor(messageId)
            .map { reads -> reads.map { read ->
                val c = contactRepository.getById(read.userId)
                // Prefer a non-blank alias, then a non-blank nickname; null when neither is usable.
                val displayName = c?.alias?.ifBlank { null }
                    ?: c?.nickname?.ifBlank { null }
                // The nickname field receives the chosen display name, so an alias takes
                // precedence.
                MessageReaderUi(
                    userId      = read.userId,
                    nickname    = displayName,
                    avatarUri   = c?.avatarUri,
                    readAt      = read.readAt,
                )
            } }
}
