/*
 * Flips isPlaying in state, then asynchronously sends the sync repository a start command for the
 * current song or a stop command.
 */
package com.norvetra.ui.screens.performance

import androidx.lifecycle.viewModelScope
import com.norvetra.sync.model.SyncCommand
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

fun PerformanceViewModel.togglePlayPause() {
        val newIsPlaying = !(_state.value?.isPlaying ?: false)
        _state.update { it?.copy(isPlaying = newIsPlaying) }

        viewModelScope.launch {
            if (newIsPlaying) {
                // With no current song, nothing is sent even though isPlaying is already true.
                _state.value?.currentSong?.let { song ->
                    syncRepository.sendCommand(SyncCommand.StartSong(song.song.id, _state.value?.currentSongIndex ?: 0))
                }
            } else {
                syncRepository.sendCommand(SyncCommand.Stop)
            }
        }
    
}
