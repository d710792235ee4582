/*
 * Keeps four display settings (zoom preset, contrast preset, an XR flag and library view mode) in
 * one Preferences DataStore and exposes each as a Flow. Every value is stored as a string: enums
 * by name, the flag through toString. Each flow maps the whole preferences snapshot, so it may
 * re-emit when another key changes. A missing or unreadable value falls back to a default.
 */
package com.norvetra.ui.theme

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Declared at top level, so every manager instance shares one DataStore for this file.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "display_preferences")

class DisplayPreferencesManager(private val context: Context) {
    
    private val ZOOM_PRESET_KEY = stringPreferencesKey("zoom_preset")
    private val CONTRAST_PRESET_KEY = stringPreferencesKey("contrast_preset")
    private val XR_MODE_KEY = stringPreferencesKey("xr_mode")
    private val LIBRARY_VIEW_MODE_KEY = stringPreferencesKey("library_view_mode")
    
    val zoomPresetFlow: Flow<ZoomPreset> = context.dataStore.data
        .map { preferences ->
            val presetName = preferences[ZOOM_PRESET_KEY] ?: ZoomPreset.MEDIUM.name
            // valueOf throws IllegalArgumentException for a stored name that matches no constant,
            // such as one left after a constant is renamed. The catch returns MEDIUM so the flow
            // does not fail.
            try {
                ZoomPreset.valueOf(presetName)
            } catch (e: IllegalArgumentException) {
                ZoomPreset.MEDIUM
            }
        }
    
    val contrastPresetFlow: Flow<ContrastPreset> = context.dataStore.data
        .map { preferences ->
            val presetName = preferences[CONTRAST_PRESET_KEY] ?: ContrastPreset.NORMAL.name
            try {
                ContrastPreset.valueOf(presetName)
            } catch (e: IllegalArgumentException) {
                ContrastPreset.NORMAL
            }
        }
    
    val xrModeFlow: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[XR_MODE_KEY]?.toBoolean() ?: false
        }

    val libraryViewModeFlow: Flow<LibraryViewMode> = context.dataStore.data
        .map { preferences ->
            val modeName = preferences[LIBRARY_VIEW_MODE_KEY] ?: LibraryViewMode.ALL_SONGS.name
            try {
                LibraryViewMode.valueOf(modeName)
            } catch (e: IllegalArgumentException) {
                LibraryViewMode.ALL_SONGS
            }
        }
    
    suspend fun setZoomPreset(preset: ZoomPreset) {
        // edit suspends until the write is committed, after which the flows emit the new name.
        context.dataStore.edit { preferences ->
            preferences[ZOOM_PRESET_KEY] = preset.name
        }
    }
    
    suspend fun setContrastPreset(preset: ContrastPreset) {
        context.dataStore.edit { preferences ->
            preferences[CONTRAST_PRESET_KEY] = preset.name
        }
    }
    
    suspend fun setXrMode(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[XR_MODE_KEY] = enabled.toString()
        }
    }

    suspend fun setLibraryViewMode(mode: LibraryViewMode) {
        context.dataStore.edit { preferences ->
            preferences[LIBRARY_VIEW_MODE_KEY] = mode.name
        }
    }
}
