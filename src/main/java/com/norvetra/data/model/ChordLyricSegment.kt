package com.norvetra.data.model

/**
 * A segment of a lyric line with optional chord annotation.
 */
data class ChordLyricSegment(
    val chord: String?,
    val lyrics: String,
)
