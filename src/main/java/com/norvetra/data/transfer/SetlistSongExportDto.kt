/*
 * Serializable setlist entry holding a song id, its sort order and an optional bpmOverride.
 */
package com.norvetra.data.transfer

import kotlinx.serialization.Serializable

@Serializable
data class SetlistSongExportDto(
    val songId: String,
    val sortOrder: Int,
    val bpmOverride: Int? = null
)
