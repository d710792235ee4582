package com.norvetra.data.model

/**
 * Represents a parsed ChordPro song.
 */
data class ChordProSong(
    val title: String?,
    val artist: String?,
    val lines: List<ChordProLine>,
    val key: String? = null,
    val capo: Int? = null,
    val tempo: Int? = null,
)
