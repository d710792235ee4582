package com.norvetra.ui.screens.library

import com.norvetra.data.model.Song

/**
 * Fixes one song so the click hands exactly that song to the callback.
 * Binds one song so a click handler needs no argument.
 */
internal class SongClickAction(
    private val onSongClick: (Song) -> Unit,
    private val song: Song,
) : () -> Unit {
    override fun invoke() {
        onSongClick(song)
    }
}
