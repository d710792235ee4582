/*
 * Broadcasts a start-song sync command for the song at the given index.
 */
package com.norvetra.ui.screens.performance

import com.norvetra.data.model.PerformanceState
import com.norvetra.sync.model.SyncCommand

internal suspend fun sendStartSongCommand(
    viewModel: PerformanceViewModel,
    currentState: PerformanceState,
    index: Int
) {
    val performanceSong = currentState.songs.getOrNull(index)
    // An out-of-range index makes getOrNull return null, so nothing is sent.
    if (performanceSong != null) {
        viewModel.syncRepository.sendCommand(
            SyncCommand.StartSong(performanceSong.song.id, index)
        )
    }
}
