/*
 * Suspending function object that forwards a song id to countSetlistsForSong.
 */
package com.norvetra.ui.screens.library

private class SetlistCountLookup(
    private val viewModel: LibraryViewModel,
) : suspend (String) -> Int {
    override suspend fun invoke(songId: String): Int =
        viewModel.countSetlistsForSong(songId)
}
