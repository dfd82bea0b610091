package org.evvato.sync.ui.screens.group

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.evvato.sync.data.mapper.toDomain
import org.evvato.sync.data.model.Group
import org.evvato.sync.data.repository.AppMode
import org.evvato.sync.data.repository.GroupRepository
import org.evvato.sync.data.repository.SessionState

/** Groups tab: the group list with search, the unread total for the tab badge, multi-select delete. */
@HiltViewModel
class GroupListViewModel @Inject constructor(
    @ApplicationContext appContext: Context,
    private val groupRepository: GroupRepository,
    val sessionState: SessionState,
) : ViewModel() {

    private val searchQuery = MutableStateFlow("")
    val currentQuery: StateFlow<String> = searchQuery

    // Guest mode cannot see protected groups, as it cannot see shielded contacts.
    private val visibleGroups = groupRepository.observeGroups()
        .map { rows -> rows.map { it.toDomain() } }
        .combine(sessionState.appMode) { all, mode ->
            if (mode == AppMode.GUEST) all.filter { !it.isProtected } else all
        }

    val groups: StateFlow<List<Group>> = visibleGroups
        .combine(searchQuery) { list, query ->
            if (query.isBlank()) list else list.filter { it.name.contains(query, ignoreCase = true) }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // The tab badge counts every visible group, whatever the search query.
    val totalUnread: StateFlow<Int> = visibleGroups
        .map { list -> list.sumOf { it.unreadCount } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    fun onSearchChange(query: String) {
        searchQuery.value = query
    }

    /** Deletes the groups locally ("delete for me"); the tombstone keeps them from coming back. */
    fun deleteGroups(groupIds: Set<String>) {
        viewModelScope.launch {
            groupIds.forEach { groupRepository.deleteGroup(it) }
        }
    }
}
