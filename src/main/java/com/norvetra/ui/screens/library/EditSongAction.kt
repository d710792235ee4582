/*
 * Stores each song it is called with into the held MutableState, replacing the previous value.
 */
package com.norvetra.ui.screens.library

import androidx.compose.runtime.MutableState
import com.norvetra.data.model.Song

private class EditSongAction(
    private val songToEdit: MutableState<Song>,
) : (Song) -> Unit {
    override fun invoke(song: Song) {
        songToEdit.value = song
    }
}
