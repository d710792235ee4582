/*
 * Callback that writes the given song into songToEdit, so any composables reading that state
 * recompose with it.
 */
package com.norvetra.ui.screens.library

import androidx.compose.runtime.MutableState

import com.norvetra.data.model.Song

private class SongEditSetter(
    private val songToEdit: MutableState<Song?>,
) : (Song) -> Unit {
    override fun invoke(it: Song) {
        songToEdit.value = it
    }
}
