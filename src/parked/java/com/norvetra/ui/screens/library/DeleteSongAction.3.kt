package com.norvetra.ui.screens.library

/** Deletes a song through the view model. */
internal class DeleteSongAction(
    private val viewModel: LibraryViewModel
) : (String) -> Unit {
    /**
     * Forwards the id unchanged; no confirmation step happens here.
     */
    override fun invoke(songId: String) {
        viewModel.deleteSong(songId)
    }
}
