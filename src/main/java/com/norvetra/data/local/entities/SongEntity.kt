package com.norvetra.data.local.entities

/**
 * Row form of Song, with enums and lists stored as strings. New rows default to PENDING_UPLOAD and
 * are stamped with the current time.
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
