/*
 * Serializable song record for export, where artist and sha256 default to null when they are
 * absent from decoded input.
 */
package com.norvetra.data.transfer

import kotlinx.serialization.Serializable

@Serializable
data class SongExportEntryDto(
    val id: String,
    val title: String,
    val artist: String? = null,
    val fileType: String,
    val fileName: String,
    val sha256: String? = null
)
