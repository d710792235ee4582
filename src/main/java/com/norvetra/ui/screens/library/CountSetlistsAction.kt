/*
 * Suspending function object that passes a song id to the view model's countSetlistsForSong and
 * returns its count.
 */
package com.norvetra.ui.screens.library

internal class CountSetlistsAction(
    private val viewModel: LibraryViewModel,
) : suspend (String) -> Int {
    override suspend fun invoke(songId: String): Int = viewModel.countSetlistsForSong(songId)
}
