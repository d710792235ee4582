/*
 * Shows a padded column holding one full-width button that calls testConnection on the view model.
 * Its label switches to a spinner and the testing text while isTesting is true.
 */
package com.norvetra.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun TestConnectionColumn(
    viewModel: ServerSyncSettingsViewModel,
    isTesting: State<Boolean>,
    serverUrl: State<String>,
    apiKey: State<String>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // This check needs a URL and a key but not syncEnabled. A connection can be tested before
        // sync is turned on. For example, with a URL filled in and a key of "   ", the button
        // stays disabled.
        Button(
            onClick = { viewModel.testConnection() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isTesting.value && serverUrl.value.isNotBlank() && apiKey.value.isNotBlank()
        ) {
            TestConnectionButtonLabel(isTesting)
        }
    }
}
