/*
 * Suspending function object that returns the view model's countSetlistsForSong result for the
 * given song id.
 */
package com.norvetra.ui.screens.library

internal class CountSetlistsItemAction(
    private val viewModel: LibraryViewModel,
) : suspend (String) -> Int {
    override suspend fun invoke(songId: String): Int = viewModel.countSetlistsForSong(songId)
}
