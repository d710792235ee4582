package com.norvetra.data.transfer

/**
 * Import preview showing which songs match and which are missing
 */
data class ImportPreview(
    val setlistName: String,
    val setlistDescription: String?,
    val exportedAt: Long,
    val matchedSongs: List<SongMatchResult>,
    val missingSongs: List<SongExportEntryDto>,
    val exportDto: SetlistExportDto
)
