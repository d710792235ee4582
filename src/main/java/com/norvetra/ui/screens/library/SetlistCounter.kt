/*
 * Suspending wrapper that returns the view model's setlist count for a song ID.
 */
package com.norvetra.ui.screens.library

internal class SetlistCounter(
    private val viewModel: LibraryViewModel
) {
    suspend operator fun invoke(songId: String): Int = viewModel.countSetlistsForSong(songId)
}
