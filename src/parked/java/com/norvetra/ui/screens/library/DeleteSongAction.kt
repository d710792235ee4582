package com.norvetra.ui.screens.library

/**
 * Function object that passes a song id straight to the view model's deleteSong.
 */
internal class DeleteSongAction(
    private val viewModel: LibraryViewModel,
) : (String) -> Unit {
    override fun invoke(songId: String) {
        viewModel.deleteSong(songId)
    }
}
