/*
 * Function object that passes a song id straight to the view model's deleteSong.
 */
package com.norvetra.ui.screens.library

internal class DeleteSongItemAction(
    private val viewModel: LibraryViewModel,
) : (String) -> Unit {
    override fun invoke(songId: String) = viewModel.deleteSong(songId)
}
