package com.norvetra.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Wire form of a setlist; songs carry order and BPM override inline.
 */
@Serializable
data class SetlistDto(
    val id: String,
    val name: String,
    val description: String? = null,
    val songs: List<SetlistSongEntryDto>,
    val createdAt: Long,
    val updatedAt: Long,
    val lastModified: Long,
    val deletedAt: Long? = null
)
