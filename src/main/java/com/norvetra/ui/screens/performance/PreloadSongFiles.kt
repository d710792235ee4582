package com.norvetra.ui.screens.performance

import com.norvetra.data.model.PerformanceSong

internal suspend fun preloadSongFiles(
    viewModel: PerformanceViewModel,
    upcomingSongs: List<PerformanceSong>,
    preloadedIds: MutableSet<String>
) {
    for (song in upcomingSongs) {
        // Each song is tried on its own, so one failure doesn't stop the rest.
        try {
            // The stream is only opened and closed, nothing is read
            viewModel.context.contentResolver.openInputStream(song.song.fileUri)?.use { }
            // Reached when opening didn't throw, including when openInputStream returned null.
            preloadedIds.add(song.song.id)
        } catch (e: Exception) {
            // Silent — preloading is best-effort
        }
    }
}
