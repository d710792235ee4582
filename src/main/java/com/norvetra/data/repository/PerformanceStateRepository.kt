/*
 * Keeps a resume checkpoint, the last setlist id and song index, in the performance_state
 * Preferences DataStore. saveCheckpoint writes it, lastPerformanceState emits it as a
 * LastPerformanceState or null, and clearCheckpoint empties the store.
 */
package com.norvetra.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.performanceDataStore: DataStore<Preferences> by preferencesDataStore(name = "performance_state")

class PerformanceStateRepository(private val context: Context) {

    private val LAST_SETLIST_ID_KEY = stringPreferencesKey("last_setlist_id")
    private val LAST_SONG_INDEX_KEY = intPreferencesKey("last_song_index")

    val lastPerformanceState: Flow<LastPerformanceState?> = context.performanceDataStore.data
        .map { prefs ->
            val setlistId = prefs[LAST_SETLIST_ID_KEY]
            // The setlist id alone decides whether a checkpoint exists: an index stored without an
            // id yields null, and an id without an index resumes at song 0.
            if (setlistId != null) {
                LastPerformanceState(
                    setlistId = setlistId,
                    songIndex = prefs[LAST_SONG_INDEX_KEY] ?: 0
                )
            } else {
                null
            }
        }

    suspend fun saveCheckpoint(setlistId: String, songIndex: Int) {
        context.performanceDataStore.edit { prefs ->
            prefs[LAST_SETLIST_ID_KEY] = setlistId
            // Both keys change in one edit transaction, so collectors never see a new id paired
            // with an old index.
            prefs[LAST_SONG_INDEX_KEY] = songIndex
        }
    }

    suspend fun clearCheckpoint() {
        context.performanceDataStore.edit { it.clear() }
    }
}
