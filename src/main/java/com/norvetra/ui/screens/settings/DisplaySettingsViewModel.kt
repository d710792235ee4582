/*
 * Exposes the display preferences as flows and passes each change on to DisplayPreferencesManager,
 * so screens read and write these settings through one object. The setters are suspend functions,
 * so callers must call them from a coroutine.
 */
package com.norvetra.ui.screens.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.norvetra.NorveTraApplication
import com.norvetra.ui.theme.ContrastPreset
import com.norvetra.ui.theme.DisplayPreferencesManager
import com.norvetra.ui.theme.LibraryViewMode
import com.norvetra.ui.theme.ZoomPreset
import kotlinx.coroutines.flow.Flow

class DisplaySettingsViewModel(
    private val displayPreferencesManager: DisplayPreferencesManager
) : ViewModel() {

    /**
     * Each flow is the manager's own flow passed through unchanged, so its values and update
     * timing come from the manager.
     */
    val zoomPreset: Flow<ZoomPreset> = displayPreferencesManager.zoomPresetFlow
    val contrastPreset: Flow<ContrastPreset> = displayPreferencesManager.contrastPresetFlow
    val xrMode: Flow<Boolean> = displayPreferencesManager.xrModeFlow
    val libraryViewMode: Flow<LibraryViewMode> = displayPreferencesManager.libraryViewModeFlow

    /**
     * Writes go straight to the manager. Screens see the new value only through the flows above,
     * since nothing is returned.
     */
    suspend fun setZoomPreset(preset: ZoomPreset) {
        displayPreferencesManager.setZoomPreset(preset)
    }

    suspend fun setContrastPreset(preset: ContrastPreset) {
        displayPreferencesManager.setContrastPreset(preset)
    }

    suspend fun setXrMode(enabled: Boolean) {
        displayPreferencesManager.setXrMode(enabled)
    }

    suspend fun setLibraryViewMode(mode: LibraryViewMode) {
        displayPreferencesManager.setLibraryViewMode(mode)
    }

    companion object {
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                // Throws if the application key is absent or the app is not a NorveTraApplication.
                val app = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as NorveTraApplication
                // The instance is built from the manager held by the application object.
                return DisplaySettingsViewModel(app.displayPreferencesManager) as T
            }
        }
    }
}
