/*
 * Immutable snapshot of a live setlist performance: the ordered songs, a cursor into them, and
 * playback, metronome and pedal state; every getter reads relative to currentSongIndex.
 */
package com.norvetra.data.model

import android.net.Uri

data class PerformanceState(
    val setlistId: String,
    val setlistName: String,
    val songs: List<PerformanceSong>,
    val currentSongIndex: Int = 0,
    val isPlaying: Boolean = false,
    val preloadedSongIds: Set<String> = emptySet(),  // ID-based, not index-based
    val pedalControlEnabled: Boolean = true,
    val isMetronomeRunning: Boolean = false,
    val currentBeat: Int = 0,
    val rolePartFileUri: Uri? = null,
    val loadedPart: LoadedPart? = null,
    val collapsedSectionIds: Set<String> = emptySet(),
) {
    val currentSong: PerformanceSong?
        get() = songs.getOrNull(currentSongIndex)

    val nextSong: PerformanceSong?
        get() = songs.getOrNull(currentSongIndex + 1)

    /**
     * With no songs this compares against -1, so it is false.
     */
    val hasNext: Boolean
        get() = currentSongIndex < songs.size - 1

    val hasPrevious: Boolean
        get() = currentSongIndex > 0

    /**
     * One-based for display: index 0 of 5 songs gives "1/5".
     */
    val songProgress: String
        get() = "${currentSongIndex + 1}/${songs.size}"
}
