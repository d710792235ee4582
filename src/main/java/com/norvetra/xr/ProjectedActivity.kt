/*
 * Shows the app's Compose UI in XR Projected mode, themed by display preferences from the
 * application's manager. Three preference flows are collected as Compose state, so the theme
 * recomposes whenever one of them emits.
 */
package com.norvetra.xr

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvetra.NorveTraApplication
import com.norvetra.NorveTraRoot
import com.norvetra.ui.theme.ContrastPreset
import com.norvetra.ui.theme.NorveTraTheme
import com.norvetra.ui.theme.ZoomPreset

/**
 * XR Projected mode entry point.
 */
class ProjectedActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException unless the application class is NorveTraApplication.
        val displayPreferencesManager = (application as NorveTraApplication).displayPreferencesManager
        setContent {
            // The initial values apply only until each flow first emits; before that, the theme
            // uses MEDIUM zoom, NORMAL contrast and XR mode off.
            val zoomPreset by displayPreferencesManager.zoomPresetFlow.collectAsState(initial = ZoomPreset.MEDIUM)
            val contrastPreset by displayPreferencesManager.contrastPresetFlow.collectAsState(initial = ContrastPreset.NORMAL)
            val xrMode by displayPreferencesManager.xrModeFlow.collectAsState(initial = false)
            
            // XR mode always forces high contrast
            NorveTraTheme(
                zoomPreset = zoomPreset,
                contrastPreset = if (xrMode) ContrastPreset.HIGH_CONTRAST else contrastPreset,
                isXrMode = xrMode
            ) {
                // viewModel() returns the model scoped to this activity, so it is kept across
                // recompositions and configuration changes.
                NorveTraRoot(viewModel(), lifecycleScope)
            }
        }
    }
}
