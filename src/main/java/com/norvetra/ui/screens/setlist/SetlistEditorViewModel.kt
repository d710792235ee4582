/*
 * Exposes one setlist and the whole song catalogue to an editor screen as state flows, and sends
 * each edit to the setlist repository in a coroutine on the view-model scope. Edits are
 * fire-and-forget: the screen sees their effect only when the repository flow emits again. The
 * add-dialog flag is local state only. The Factory takes the repositories from the application
 * object and ties the view model to one setlist id.
 */
package com.norvetra.ui.screens.setlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.norvetra.NorveTraApplication
import com.norvetra.data.model.Setlist
import com.norvetra.data.model.Song
import com.norvetra.data.repository.SetlistRepository
import com.norvetra.data.repository.SongRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SetlistEditorViewModel(
    private val setlistRepository: SetlistRepository,
    private val songRepository: SongRepository,
    private val setlistId: String
) : ViewModel() {

    /**
     * Holds null until the repository's first emission, so the screen cannot tell "not loaded yet"
     * from a null emitted by the repository. The upstream stays active for 5 seconds after the
     * last collector leaves.
     */
    val setlistWithSongs: StateFlow<Setlist?> = setlistRepository.getSetlistWithSongs(setlistId)
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = null
        )

    val availableSongs: StateFlow<List<Song>> = songRepository.getAllSongs()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    private val _showAddDialog = MutableStateFlow(false)
    val showAddDialog = _showAddDialog.asStateFlow()

    /**
     * Any coroutine still running here is cancelled when the view model is cleared.
     */
    fun addSongToSetlist(songId: String) {
        viewModelScope.launch {
            setlistRepository.addSongToSetlist(setlistId, songId)
        }
    }

    fun removeSongFromSetlist(songId: String) {
        viewModelScope.launch {
            setlistRepository.removeSongFromSetlist(setlistId, songId)
        }
    }

    /**
     * Both indices go to swapPositionOrder unchanged, with no range check in this class.
     */
    fun moveSong(fromIndex: Int, toIndex: Int) {
        viewModelScope.launch {
            setlistRepository.swapSongOrder(setlistId, fromIndex, toIndex)
        }
    }

    fun updateSetlistName(name: String) {
        viewModelScope.launch {
            setlistRepository.updateSetlistName(setlistId, name)
        }
    }

    fun showAddDialog() {
        _showAddDialog.value = true
    }

    fun dismissAddDialog() {
        _showAddDialog.value = false
    }

    /**
     * A null bpm is passed to the repository as is.
     */
    fun updateBpmOverride(songId: String, bpm: Int?) {
        viewModelScope.launch {
            setlistRepository.updateBpmOverride(setlistId, songId, bpm)
        }
    }

    class Factory(private val setlistId: String) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
            // Throws if the application isn't a NorveTraApplication or the extras lack the
            // application key.
            val application = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as NorveTraApplication
            // The unchecked cast only holds when the caller asks for SetlistEditorViewModel.
            // Otherwise the ClassCastException surfaces at the caller.
            return SetlistEditorViewModel(
                application.setlistRepository,
                application.songRepository,
                setlistId
            ) as T
        }
    }
}
