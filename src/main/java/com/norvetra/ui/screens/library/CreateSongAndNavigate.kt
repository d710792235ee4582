/*
 * Creates a song from the trimmed title through the view model and stores the returned id as the
 * pending navigation target.
 */
package com.norvetra.ui.screens.library

import androidx.compose.runtime.MutableState

suspend fun createSongAndNavigate(
    viewModel: LibraryViewModel,
    newSongTitle: MutableState<String>,
    pendingNavigationSongId: MutableState<String?>
) {
    val newSongId = viewModel.createNewGfrSong(newSongTitle.value.trim())
    pendingNavigationSongId.value = newSongId
}
