package com.norvetra.data.transfer

import kotlinx.serialization.Serializable

/**
 * Setlist export format.
 * Contains setlist metadata and song entries for matching during import.
 */
@Serializable
data class SetlistExportDto(
    val version: Int = 1,
    val exportedAt: Long,
    val exportedBy: String? = null,
    val setlistName: String,
    val setlistDescription: String? = null,
    val songs: List<SetlistSongExportDto>,  // Ordered list of songs in setlist
    val songEntries: List<SongExportEntryDto>  // Song data for matching
)
