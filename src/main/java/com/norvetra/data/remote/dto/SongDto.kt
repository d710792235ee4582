package com.norvetra.data.remote.dto

import com.norvetra.data.local.entities.SongEntity
import kotlinx.serialization.Serializable
import org.json.JSONArray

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

// ─── Mapper: Entity → DTO ─────────────────────────────────────────────────────

fun SongEntity.toDto(): SongDto = SongDto(
    id = id,
    title = title,
    artist = artist,
    genre = genre,
    album = album,
    tags = if (tags.isEmpty()) emptyList() else JSONArray(tags).let { arr ->
        (0 until arr.length()).map { arr.getString(it) }
    },
    fileName = fileUri.substringAfterLast('/'),   // ex.: "content://.../aula.pdf" → "aula.pdf"
    fileType = fileType,
    bpmTempo = bpmTempo,
    transpositionOffset = transpositionOffset,
    pixelsPerBeat = pixelsPerBeat,
    createdAt = createdAt,
    updatedAt = updatedAt,
    lastModified = syncLastModified,
    deletedAt = deletedAt,
    hasFile = fileUri.isNotBlank() && fileUri != "content://local/no-file"
)

// ─── Mapper: DTO → Entity ─────────────────────────────────────────────────────

fun SongDto.toEntity(existingFileUri: String): SongEntity = SongEntity(
    id = id,
    title = title,
    artist = artist,
    genre = genre,
    album = album,
    tags = if (tags.isEmpty()) "" else JSONArray().also { arr ->
        tags.forEach { arr.put(it) }
    }.toString(),
    fileUri = existingFileUri,
    fileType = fileType.uppercase(),
    createdAt = createdAt,
    updatedAt = updatedAt,
    bpmTempo = bpmTempo,
    transpositionOffset = transpositionOffset,
    pixelsPerBeat = pixelsPerBeat,
    syncStatus = "SYNCED",
    syncLastModified = lastModified,
    syncServerVersion = null,
    deletedAt = deletedAt
)
