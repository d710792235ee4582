/*
 * Sync states, stored by name in SongEntity.syncStatus; new rows default to PENDING_UPLOAD.
 */
package com.norvetra.data.local.entities

enum class SyncStatus {
    SYNCED,
    PENDING_UPLOAD,
    CONFLICT
}
