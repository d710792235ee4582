package com.norvetra.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Song row on the wire.
 */
@Serializable
data class SongDto(
    val id: String,
    val title: String,
    val artist: String? = null,
    val genre: String? = null,
    val album: String? = null,
    val tags: List<String> = emptyList(),
    val fileName: String,
    val fileType: String,
    val bpmTempo: Int? = null,
    val transpositionOffset: Int? = null,
    val pixelsPerBeat: Float? = null,
    val createdAt: Long,
    val updatedAt: Long,
    val lastModified: Long,
    val deletedAt: Long? = null,
    val hasFile: Boolean = true,
)
