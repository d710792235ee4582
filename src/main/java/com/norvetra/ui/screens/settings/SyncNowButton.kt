/*
 * Shows a full-width button that calls syncNow on the view model. The button is enabled only when
 * no sync is running, sync is turned on and the API key has some non-blank text.
 */
package com.norvetra.ui.screens.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

@Composable
internal fun SyncNowButton(
    viewModel: ServerSyncSettingsViewModel,
    isSyncing: State<Boolean>,
    syncEnabled: State<Boolean>,
    apiKey: State<String>
) {
    // Because the enabled check includes isSyncing, a second tap cannot start another sync while
    // one is already running.
    Button(
        onClick = { viewModel.syncNow() },
        modifier = Modifier.fillMaxWidth(),
        enabled = !isSyncing.value && syncEnabled.value && apiKey.value.isNotBlank()
    ) {
        SyncButtonLabel(isSyncing)
    }
}
