package org.evvato.sync.ui.components

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.SettingsRepository

@HiltViewModel
class WhoReactedViewModel @Inject constructor(
    private val contactRepository: ContactRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    /**
     * One entry per id, in the given order. The own id takes the own nickname; any other id its
     * contact's non-blank alias, then nickname; null when neither is known.
     */
    fun resolveUsers(userIds: List<String>): Flow<List<ReactedUserUi>> =
        combine(settingsRepository.userId, settingsRepository.nickname) { myId, myNickname ->
            userIds.map { id ->
                val name = if (id == myId) myNickname.ifBlank { null }
                else contactRepository.getById(id)?.let { c -> c.alias?.ifBlank { null } ?: c.nickname.ifBlank { null } }
                ReactedUserUi(id, name)
            }
        }
}
