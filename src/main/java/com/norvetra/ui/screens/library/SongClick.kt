/*
 * A zero-argument callback bound to one song, so invoking it passes that song to onSongClick.
 */
package com.norvetra.ui.screens.library

import com.norvetra.data.model.Song

private class SongClick(
    private val onSongClick: (Song) -> Unit,
    private val song: Song
) : () -> Unit {
    override fun invoke() {
        onSongClick.invoke(song)
    }
}
