/*
 * SongEntity is a flat storage row for a song, and the two extension functions convert it to and
 * from the Song model. In the row, tags are a JSON array string, the file Uri is a string, enums
 * are stored by name, and the section BPM map is text produced by SectionBpmResolver. Empty values
 * collapse on a round trip: an empty tag list is written as "" and read back as an empty list. A
 * null or empty BPM map is read back as null.
 */
package com.norvetra.data.local.entities

import android.net.Uri
import com.norvetra.data.model.FileType
import com.norvetra.data.model.Song
import com.norvetra.ui.screens.performance.SectionBpmResolver
import org.json.JSONArray

/**
 * New rows default to PENDING_UPLOAD, with syncLastModified set to the moment the row object is
 * constructed unless a value is passed.
 */
data class SongEntity(
    val id: String,
    val title: String,
    val artist: String?,
    val genre: String?,
    val album: String?,
    val tags: String, // JSON array string, empty when there are no tags
    val fileUri: String,
    val fileType: String, // Saved as name of FileType enum
    val createdAt: Long,
    val updatedAt: Long,
    val bpmTempo: Int? = null,
    val transpositionOffset: Int? = null,
    val pixelsPerBeat: Float? = null,
    val contentHash: String? = null,
    val sectionBpmMap: String? = null,
    val syncStatus: String = SyncStatus.PENDING_UPLOAD.name,
    val syncLastModified: Long = System.currentTimeMillis(),
    val syncServerVersion: Long? = null,
    val syncConflictData: String? = null,
    val deletedAt: Long? = null
)

fun SongEntity.asExternalModel(): Song = Song(
    id = id,
    title = title,
    artist = artist,
    genre = genre,
    album = album,
    tags = if (tags.isEmpty()) emptyList() else {
        /**
         * If the tags string is non-empty but not a valid JSON array, this constructor throws
         * instead of returning an empty list.
         */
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
 * This is the inverse of asExternalModel. A null BPM map is serialized as an empty map, and an
 * empty tag list is written as "" rather than "[]" to match the empty check on read.
 */
fun Song.asEntity(): SongEntity = SongEntity(
    id = id,
    title = title,
    artist = artist,
    genre = genre,
    album = album,
    tags = if (tags.isEmpty()) "" else {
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
