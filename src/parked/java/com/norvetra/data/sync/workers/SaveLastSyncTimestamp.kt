package com.norvetra.data.sync.workers

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Changes only the given preferences; they persist only when they come from a DataStore edit.
 */
private suspend fun saveLastSyncTimestamp(preferences: MutablePreferences, timestamp: Long) {
    preferences[LibrarySyncWorker.LAST_SYNC_TIMESTAMP_KEY] = timestamp
}
