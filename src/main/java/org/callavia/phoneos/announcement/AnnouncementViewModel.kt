/*
 * Keeps the loaded announcements and their unread ids in a StateFlow for the UI, loading once at
 * construction and again whenever load is called. Read and popup-shown flags live in the read
 * tracker, and markRead updates both the tracker and unreadIds. byId and popupCandidate search
 * only the last loaded list, so they return null before the first load finishes.
 */
package org.callavia.phoneos.announcement

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * AnnouncementViewModel — Hilt 注入 repository + read tracker.
 */
@HiltViewModel
class AnnouncementViewModel @Inject constructor(
    private val repo: AnnouncementRepository,
    private val readTracker: AnnouncementReadTracker,
) : ViewModel() {

    data class UiState(
        val list: List<SystemAnnouncement> = emptyList(),
        val loading: Boolean = false,
        val unreadIds: Set<Long> = emptySet(),
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    init {
        load()
    }

    fun load(force: Boolean = false) {
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            val list = repo.list(force)
            // unreadIds is rebuilt from the tracker on each load, so it drops ids that were marked
            // read since the last load.
            _state.update { s ->
                s.copy(
                    list = list,
                    loading = false,
                    unreadIds = list.filter { !readTracker.isRead(it.id) }.map { it.id }.toSet(),
                )
            }
        }
    }

    fun byId(id: Long): SystemAnnouncement? =
        _state.value.list.firstOrNull { it.id == id }

    fun markRead(id: Long) {
        readTracker.markRead(id)
        _state.update { s -> s.copy(unreadIds = s.unreadIds - id) }
    }

    /**
     * 拿首页顶部 popup 选谁：
     * - level >= 1
     * - 没读过的 (= !readTracker.isRead)
     * - 没弹过提醒的 (= !readTracker.wasPopupShown)
     * - 取 level 最高、同级中 publishAt 最新的一条
     */
    fun popupCandidate(): SystemAnnouncement? {
        val s = _state.value
        // Example: for candidates with (level, publishAt) of (2, 9), (2, 5) and (3, 1), the
        // level-3 item is chosen; without it, (2, 9) is chosen.
        return s.list
            .filter { it.level >= 1 && !readTracker.isRead(it.id) && !readTracker.wasPopupShown(it.id) }
            .sortedWith(compareByDescending<SystemAnnouncement> { it.level }.thenByDescending { it.publishAt })
            .firstOrNull()
    }

    /**
     * Only the tracker changes here, so the announcement stops being returned by later
     * popupCandidate calls.
     */
    fun markPopupShown(id: Long) = readTracker.markPopupShown(id)
}
