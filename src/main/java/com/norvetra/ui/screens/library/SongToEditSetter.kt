/*
 * Callable that records the chosen song in shared state and replaces any song already held there.
 */
package com.norvetra.ui.screens.library

import androidx.compose.runtime.MutableState
import com.norvetra.data.model.Song

internal class SongToEditSetter(
    private val songToEdit: MutableState<Song?>
) : (Song) -> Unit {
    override fun invoke(song: Song) {
        songToEdit.value = song
    }
}
