/*
 * A setlist with its songs, string-keyed BPM overrides and sync bookkeeping; new instances default
 * to pending upload, stamped with the current time.
 */
package com.norvetra.data.model

import com.norvetra.data.local.entities.SyncStatus

data class Setlist(
    val id: String,
    val name: String,
    val description: String? = null,
    val songs: List<Song>,
    val createdAt: Long,
    val updatedAt: Long,
    val bpmOverrides: Map<String, Int> = emptyMap(),
    val syncStatus: SyncStatus = SyncStatus.PENDING_UPLOAD,
    val syncLastModified: Long = System.currentTimeMillis(),
    val syncServerVersion: Long? = null,
    val syncConflictData: String? = null,
    val deletedAt: Long? = null
)
