/*
 * Pairs an export entry with its matched local SongEntity and the MatchMethod used.
 */
package com.norvetra.data.transfer

import com.norvetra.data.local.entities.SongEntity

data class SongMatchResult(
    val exportEntry: SongExportEntryDto,
    val localSong: SongEntity,
    val matchedBy: MatchMethod
)
