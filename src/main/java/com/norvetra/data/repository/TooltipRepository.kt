/*
 * Records, per feature, whether its tooltip has been seen. Each feature gets its own boolean key,
 * made of "tooltip_seen_" plus the feature key, in a separate preferences DataStore.
 */
package com.norvetra.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal val Context.tooltipDataStore: DataStore<Preferences> by preferencesDataStore(name = "tooltip_prefs")

class TooltipRepository(private val context: Context) {

    // A feature that was never marked reads as false. For example, featureKey "setlist" looks up
    // "tooltip_seen_setlist".
    fun hasSeenTooltip(featureKey: String): Flow<Boolean> =
        context.tooltipDataStore.data.map { prefs ->
            prefs[booleanPreferencesKey("tooltip_seen_$featureKey")] ?: false
        }

    // Only ever writes true, and nothing here resets a flag.
    suspend fun markTooltipSeen(featureKey: String) {
        context.tooltipDataStore.edit { prefs ->
            prefs[booleanPreferencesKey("tooltip_seen_$featureKey")] = true
        }
    }
}
