/*
 * Stores sync settings in a Preferences DataStore and turns them into SyncConfig values, either as
 * a one-off read or as a stream that re-emits whenever the stored preferences change. Missing keys
 * fall back to defaults. authMethod is never read from or written to storage, so here it always
 * keeps its constructor default.
 */
package com.norvetra.data.sync

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

val Context.syncDataStore: DataStore<Preferences> by preferencesDataStore(name = "sync_preferences")

data class SyncConfig(
    val serverUrl: String,
    val apiKey: String,
    val enabled: Boolean = false,
    val authMethod: String = "api-key"
) {
    companion object {
        private val SERVER_URL_KEY = stringPreferencesKey("sync_server_url")
        private val API_KEY_KEY = stringPreferencesKey("sync_api_key")
        private val ENABLED_KEY = booleanPreferencesKey("sync_enabled")

        private const val DEFAULT_SERVER_URL = "https://api.sync-server.example"

        /**
         * Suspends until the first stored snapshot is available and builds a config from it; later
         * changes are not seen, so callers needing live values should use flow.
         */
        suspend fun fromDataStore(context: Context): SyncConfig {
            val prefs = context.syncDataStore.data.first()
            return SyncConfig(
                serverUrl = prefs[SERVER_URL_KEY] ?: DEFAULT_SERVER_URL,
                apiKey = prefs[API_KEY_KEY] ?: "",
                enabled = prefs[ENABLED_KEY] ?: false
            )
        }

        /**
         * Uses the same key-to-default mapping as fromDataStore; change both together so the
         * one-off and streamed configs agree.
         */
        fun flow(context: Context): Flow<SyncConfig> {
            return context.syncDataStore.data.map { prefs ->
                SyncConfig(
                    serverUrl = prefs[SERVER_URL_KEY] ?: DEFAULT_SERVER_URL,
                    apiKey = prefs[API_KEY_KEY] ?: "",
                    enabled = prefs[ENABLED_KEY] ?: false
                )
            }
        }
    }
}
