package com.norvetra.ui.screens.library

/**
 * Passes only the id on; the view model does the actual deletion.
 */
private class DeleteSongAction(
    private val viewModel: LibraryViewModel,
) : (String) -> Unit {
    override fun invoke(songId: String) {
        viewModel.deleteSong(songId)
    }
}
