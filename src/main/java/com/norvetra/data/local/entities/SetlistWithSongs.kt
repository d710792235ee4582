package com.norvetra.data.local.entities

/**
 * A setlist with the songs linked to it through setlist_songs.
 */
data class SetlistWithSongs(
    val setlist: SetlistEntity,
    val songs: List<SongEntity>
)
