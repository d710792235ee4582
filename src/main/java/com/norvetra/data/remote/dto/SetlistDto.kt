/*
 * Converts setlists between the local entity with its song cross-references and a serializable
 * transfer object. Outbound, both fold into one DTO with nested song entries; inbound, the DTO
 * splits back into an entity and its refs.
 */
package com.norvetra.data.remote.dto

import com.norvetra.data.local.entities.SetlistEntity
import com.norvetra.data.local.entities.SetlistSongCrossRef
import kotlinx.serialization.Serializable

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

/**
 * Refs keep the order they are given in, and their setlistId is not checked against this entity's
 * id.
 */
fun SetlistEntity.toDto(songRefs: List<SetlistSongCrossRef>) = SetlistDto(
    id = id,
    name = name,
    description = description,
    songs = songRefs.map { SetlistSongEntryDto(songId = it.songId, sortOrder = it.sortOrder, bpmOverride = it.bpmOverride) },
    createdAt = createdAt,
    updatedAt = updatedAt,
    lastModified = syncLastModified,
    deletedAt = deletedAt
)

/**
 * The server's lastModified fills both the local modification time and the server version, with
 * status SYNCED and no conflict data.
 */
fun SetlistDto.toEntity() = SetlistEntity(
    id = id,
    name = name,
    description = description,
    createdAt = createdAt,
    updatedAt = updatedAt,
    syncStatus = "SYNCED",
    syncLastModified = lastModified,
    syncServerVersion = lastModified,
    syncConflictData = null,
    deletedAt = deletedAt
)

/**
 * Each ref takes the DTO id as its setlistId, and an empty songs list yields an empty list.
 */
fun SetlistDto.toSongRefs(): List<SetlistSongCrossRef> = songs.map {
    SetlistSongCrossRef(setlistId = id, songId = it.songId, sortOrder = it.sortOrder, bpmOverride = it.bpmOverride)
}
