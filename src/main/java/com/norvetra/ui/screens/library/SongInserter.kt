/*
 * Suspending contract that adds a song by id and title, returning a Boolean.
 */
package com.norvetra.ui.screens.library

interface SongInserter {
    suspend fun addSong(songId: String, title: String): Boolean
}
