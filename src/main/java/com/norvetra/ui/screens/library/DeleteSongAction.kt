package com.norvetra.ui.screens.library

/**
 * Deletes a song through the view model.
 * Function object that passes a song id straight to the view model's deleteSong.
 * Passes only the id on; the view model does the actual deletion.
 */
internal class DeleteSongAction(
    private val viewModel: LibraryViewModel,
) : (String) -> Unit {
    /**
     * Forwards the id unchanged; no confirmation step happens here.
     */
    override fun invoke(songId: String) {
        viewModel.deleteSong(songId)
    }
}
