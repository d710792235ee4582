/*
 * Holds one song's metadata, its file location and the bookkeeping used for syncing, as an
 * immutable value.
 */
package com.norvetra.data.model

import android.net.Uri
import com.norvetra.data.local.entities.SyncStatus

/**
 * A newly built Song defaults to PENDING_UPLOAD, with syncLastModified read from the clock at
 * construction; copy() keeps the existing timestamp unless it is passed in.
 */
data class Song(
    val id: String,
    val title: String,
    val artist: String?,
    val genre: String?,
    val album: String?,
    val tags: List<String>,
    val fileUri: Uri,
    val fileType: FileType,
    val createdAt: Long,
    val updatedAt: Long,
    val bpmTempo: Int? = null,
    val transpositionOffset: Int? = null,
    val pixelsPerBeat: Float? = null,
    val contentHash: String? = null,
    val sectionBpmMap: Map<String, Int>? = null,
    val syncStatus: SyncStatus = SyncStatus.PENDING_UPLOAD,
    val syncLastModified: Long = System.currentTimeMillis(),
    val syncServerVersion: Long? = null,
    val syncConflictData: String? = null,
    val deletedAt: Long? = null
)
