/*
 * Draws the separate sections of the server sync settings screen. Each section takes its values
 * from the caller and sends edits to ServerSyncSettingsViewModel. The one exception is the API
 * key's show/hide flag, which goes back through a callback so the caller owns it. The
 * test-connection and sync-now sections wrap their values in rememberUpdatedState before handing
 * them on, so the code receiving them reads the latest values.
 */
package com.norvetra.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.norvetra.R

// The sections of ServerSyncSettingsScreen.

@Composable
internal fun SyncToggleContent(viewModel: ServerSyncSettingsViewModel, syncEnabled: Boolean) {
    // The text column takes the leftover width with weight(1f), which keeps the switch at the end.
    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(R.string.server_sync_enable_title), style = MaterialTheme.typography.titleMedium)
            Text(
                stringResource(R.string.server_sync_enable_subtitle),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // stringResource is composable and can't be called inside the semantics block, so the
        // label is read here first and then captured.
        val label = stringResource(R.string.server_sync_enable)
        // Flips are sent to toggleSync. The switch moves only when the caller passes the new
        // syncEnabled back.
        Switch(
            checked = syncEnabled,
            onCheckedChange = { viewModel.toggleSync(it) },
            modifier = Modifier.semantics { contentDescription = label }
        )
    }
}

@Composable
internal fun ServerUrlContent(viewModel: ServerSyncSettingsViewModel, serverUrl: String) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.server_sync_url_section), style = MaterialTheme.typography.titleSmall)
        // Every keystroke goes to updateServerUrl. The Uri keyboard type asks the IME for a layout
        // suited to addresses, and singleLine keeps Enter from adding a line break.
        OutlinedTextField(
            value = serverUrl,
            onValueChange = { viewModel.updateServerUrl(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.server_sync_url_label)) },
            placeholder = { Text(stringResource(R.string.server_sync_api_key_placeholder_url)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri)
        )
    }
}

@Composable
internal fun ApiKeyContent(
    viewModel: ServerSyncSettingsViewModel,
    apiKey: String,
    apiKeyVisible: Boolean,
    onApiKeyVisibleChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.server_sync_api_key_section), style = MaterialTheme.typography.titleSmall)
        // PasswordVisualTransformation masks only what is drawn; the value sent to updateApiKey is
        // the plain text.
        OutlinedTextField(
            value = apiKey,
            onValueChange = { viewModel.updateApiKey(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.server_sync_api_key_label)) },
            placeholder = { Text(stringResource(R.string.server_sync_api_key_placeholder)) },
            singleLine = true,
            visualTransformation = if (apiKeyVisible) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton(onClick = { onApiKeyVisibleChange(!apiKeyVisible) }) {
                    // The button hands the flipped flag to the caller. The icon shows the action a
                    // tap performs: VisibilityOff while the key is shown and Visibility while it
                    // is hidden, each with a matching description.
                    Icon(
                        if (apiKeyVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = stringResource(
                            if (apiKeyVisible) R.string.server_sync_hide_key else R.string.server_sync_show_key
                        )
                    )
                }
            }
        )
    }
}

@Composable
internal fun TestConnectionContent(
    viewModel: ServerSyncSettingsViewModel,
    isTesting: Boolean,
    serverUrl: String,
    apiKey: String,
    modifier: Modifier = Modifier
) {
    // Each rememberUpdatedState value is refreshed on every recomposition of this function.
    // Anything holding one of these States, even a lambda created earlier, therefore reads the
    // current testing flag, URL and key.
    Box(modifier = modifier) {
        TestConnectionColumn(
            viewModel,
            rememberUpdatedState(isTesting),
            rememberUpdatedState(serverUrl),
            rememberUpdatedState(apiKey)
        )
    }
}

/** Sync now, with the first-sync tooltip above it until it is acknowledged. */
@Composable
internal fun SyncOptionsContent(
    viewModel: ServerSyncSettingsViewModel,
    hasSeenSyncTooltip: Boolean,
    isSyncing: Boolean,
    syncEnabled: Boolean,
    apiKey: String,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The tooltip disappears only after markSyncTooltipSeen leads the caller to pass
        // hasSeenSyncTooltip as true.
        if (!hasSeenSyncTooltip) {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
                Row(modifier = Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.tooltip_sync), modifier = Modifier.weight(1f))
                    TextButton(onClick = { viewModel.markSyncTooltipSeen() }) {
                        Text(stringResource(R.string.tooltip_got_it))
                    }
                }
            }
        }
        // As in the test section, the flags and key reach SyncNowButton as States refreshed on
        // each recomposition here.
        SyncNowButton(
            viewModel,
            rememberUpdatedState(isSyncing),
            rememberUpdatedState(syncEnabled),
            rememberUpdatedState(apiKey)
        )
    }
}

@Composable
internal fun SetupInstructionsContent(modifier: Modifier = Modifier) {
    // Fixed explanatory text: a heading and a body, both taken from string resources.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.server_sync_about_title), style = MaterialTheme.typography.titleSmall)
        Text(stringResource(R.string.server_sync_about_body), style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
internal fun SyncDisabledHintContent(modifier: Modifier = Modifier) {
    // A single line of guidance. When it is shown is decided by the caller.
    Text(stringResource(R.string.server_sync_disabled_hint), modifier = modifier, style = MaterialTheme.typography.bodyMedium)
}
