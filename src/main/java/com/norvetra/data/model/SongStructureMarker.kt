package com.norvetra.data.model

/**
 * Represents a structure marker placed at a specific line index.
 */
data class SongStructureMarker(
    val label: String,
    val lineIndex: Int,
    val type: MarkerType
)
