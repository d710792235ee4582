/*
 * Zero-argument callback that calls onSongClick with the one song bound at construction.
 */
package com.norvetra.ui.screens.library

import com.norvetra.data.model.Song

private class SongClickHandler(
    private val onSongClick: (Song) -> Unit,
    private val song: Song,
) : () -> Unit {
    override fun invoke() {
        onSongClick(song)
    }
}
