package com.norvetra.data.local.entities

/**
 * Row form of a setlist. New rows default to PENDING_UPLOAD and are stamped with the current time.
 */
data class SetlistEntity(
    val id: String,
    val name: String,
    val description: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
    val syncStatus: String = SyncStatus.PENDING_UPLOAD.name,
    val syncLastModified: Long = System.currentTimeMillis(),
    val syncServerVersion: Long? = null,
    val syncConflictData: String? = null,
    val deletedAt: Long? = null
)
