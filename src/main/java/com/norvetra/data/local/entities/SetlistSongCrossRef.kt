package com.norvetra.data.local.entities

/**
 * One song's place in one setlist (a row of setlist_songs); bpmOverride null means the song's own
 * tempo applies.
 */
data class SetlistSongCrossRef(
    val setlistId: String,
    val songId: String,
    val sortOrder: Int,
    val bpmOverride: Int? = null
)
