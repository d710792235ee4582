@file:JvmName("SongEntityKt")

package com.norvetra.data.local.entities

import android.net.Uri
import com.norvetra.data.model.FileType
import com.norvetra.data.model.Song
import com.norvetra.ui.screens.performance.SectionBpmResolver
import org.json.JSONArray

/**
 * FileType.valueOf and SyncStatus.valueOf throw IllegalArgumentException when a stored name
 * matches no enum constant.
 */
fun SongEntity.asExternalModel(): Song = Song(
    id = id,
    title = title,
    artist = artist,
    genre = genre,
    album = album,
    tags = if (tags.isEmpty()) emptyList() else {
        // An empty string means no tags. Any other text must be a JSON array, or JSONArray throws
        // JSONException.
        val arr = JSONArray(tags)
        (0 until arr.length()).map { arr.getString(it) }
    },
    fileUri = Uri.parse(fileUri),
    fileType = FileType.valueOf(fileType),
    createdAt = createdAt,
    updatedAt = updatedAt,
    bpmTempo = bpmTempo,
    transpositionOffset = transpositionOffset,
    pixelsPerBeat = pixelsPerBeat,
    contentHash = contentHash,
    sectionBpmMap = SectionBpmResolver.deserializeBpmMap(sectionBpmMap).takeIf { it.isNotEmpty() },
    syncStatus = SyncStatus.valueOf(syncStatus),
    syncLastModified = syncLastModified,
    syncServerVersion = syncServerVersion,
    syncConflictData = syncConflictData,
    deletedAt = deletedAt
)

/**
 * A null bpm map is serialized as an empty one. Reading maps an empty result back to null, so the
 * two round-trip alike.
 */
fun Song.asEntity(): SongEntity = SongEntity(
    id = id,
    title = title,
    artist = artist,
    genre = genre,
    album = album,
    tags = if (tags.isEmpty()) "" else {
        // Empty tag lists are stored as "" instead of "[]" to match the reader's empty check.
        val arr = JSONArray()
        tags.forEach { arr.put(it) }
        arr.toString()
    },
    fileUri = fileUri.toString(),
    fileType = fileType.name,
    createdAt = createdAt,
    updatedAt = updatedAt,
    bpmTempo = bpmTempo,
    transpositionOffset = transpositionOffset,
    pixelsPerBeat = pixelsPerBeat,
    contentHash = contentHash,
    sectionBpmMap = SectionBpmResolver.serializeBpmMap(sectionBpmMap ?: emptyMap()),
    syncStatus = syncStatus.name,
    syncLastModified = syncLastModified,
    syncServerVersion = syncServerVersion,
    syncConflictData = syncConflictData,
    deletedAt = deletedAt
)
