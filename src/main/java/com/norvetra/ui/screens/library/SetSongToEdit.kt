/*
 * A function object that records the given song in shared state as the song to edit.
 */
package com.norvetra.ui.screens.library

import androidx.compose.runtime.MutableState
import com.norvetra.data.model.Song

private class SetSongToEdit(private val songToEdit: MutableState<Song?>) : (Song) -> Unit {
    override fun invoke(song: Song) {
        songToEdit.value = song
    }
}
