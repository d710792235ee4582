package com.norvetra.data.repository

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class TooltipRepository(private val context: Context) {

    /**
     * Feature keys share one store under a common prefix; a key never marked reads as false.
     */
    fun hasSeenTooltip(featureKey: String): Flow<Boolean> =
        context.tooltipDataStore.data.map { prefs ->
            prefs[booleanPreferencesKey("tooltip_seen_$featureKey")] ?: false
        }

    /**
     * featureKey must match the one passed to hasSeenTooltip exactly, or the flag is never read.
     */
    suspend fun markTooltipSeen(featureKey: String) {
        context.tooltipDataStore.edit { prefs ->
            prefs[booleanPreferencesKey("tooltip_seen_$featureKey")] = true
        }
    }
}
