/*
 * Draws the band-sync settings page from four flows on SyncSettingsViewModel and picks its content
 * by the connection state alone. Each tap calls a view-model method directly (hostSession,
 * startDiscovery, joinSession or disconnect). The screen keeps no state of its own, so what it
 * shows changes only when one of the flows emits. The role flow is read in two branches: Connected
 * uses it for the wording and the device count, and Error uses it to choose the retry action. The
 * private Progress row serves both waiting states.
 */
package com.norvetra.ui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvetra.R
import com.norvetra.sync.model.SyncConnectionState
import com.norvetra.sync.model.SyncRole

/**
 * Band sync on the local network: host a session or find one and join it; connected, the role and
 * the device count show with a disconnect; a failed start offers a retry.
 */
@Composable
fun SyncSettingsScreen(
    onBack: () -> Unit,
    viewModel: SyncSettingsViewModel = viewModel(factory = SyncSettingsViewModel.Factory()),
) {
    // collectAsState turns each flow into Compose state, and any emission recomposes the screen.
    // connectionState selects the branch; role, devices and clientCount are read only inside the
    // branches that need them.
    val connectionState by viewModel.connectionState.collectAsState()
    val role by viewModel.role.collectAsState()
    val devices by viewModel.discoveredDevices.collectAsState()
    val clientCount by viewModel.connectedClientCount.collectAsState()

    SettingsScaffold(R.string.screen_band_sync, onBack) {
        // Binding the value to the local state lets the Error branch smart-cast it and read
        // message. A delegated property such as connectionState cannot be smart-cast.
        when (val state = connectionState) {
            SyncConnectionState.Disconnected -> {
                // The whole list item is the click target, and it passes the method reference
                // straight to the view model, so the screen adds no logic between the tap and the
                // call.
                Card(Modifier.fillMaxWidth()) {
                    ListItem(
                        headlineContent = { Text(stringResource(R.string.band_sync_host)) },
                        supportingContent = { Text(stringResource(R.string.band_sync_host_subtitle)) },
                        modifier = Modifier.clickable(onClick = viewModel::hostSession),
                    )
                }
                Card(Modifier.fillMaxWidth()) {
                    ListItem(
                        headlineContent = { Text(stringResource(R.string.band_sync_find)) },
                        supportingContent = { Text(stringResource(R.string.band_sync_find_subtitle)) },
                        modifier = Modifier.clickable(onClick = viewModel::startDiscovery),
                    )
                }
            }
            // Discovering keeps the spinner up and redraws the list each time the devices flow
            // emits. Sessions therefore appear under it as they are found.
            SyncConnectionState.Discovering -> {
                Progress(R.string.band_sync_searching)
                // With nothing found yet, a plain message replaces the list, but the search state
                // and the cancel button stay.
                if (devices.isEmpty()) {
                    Text(stringResource(R.string.band_sync_no_sessions))
                } else {
                    SectionTitle(R.string.band_sync_found_sessions)
                    devices.forEach { device ->
                        ListItem(
                            headlineContent = { Text(device.name) },
                            supportingContent = { Text("${device.host.hostAddress}:${device.port}") },
                            modifier = Modifier.clickable { viewModel.joinSession(device) },
                        )
                    }
                }
                // Cancelling a search uses disconnect, the same call that ends a connected
                // session.
                OutlinedButton(onClick = viewModel::disconnect) { Text(stringResource(R.string.cancel)) }
            }
            // Registering shows only the spinner and its label and offers no cancel button.
            SyncConnectionState.Registering -> Progress(R.string.band_sync_registering)
            is SyncConnectionState.Connected -> {
                Text(stringResource(R.string.band_sync_connected), style = MaterialTheme.typography.titleMedium)
                // Any role other than MASTER is labelled as the client role.
                val roleName = stringResource(if (role == SyncRole.MASTER) R.string.band_sync_role_host else R.string.band_sync_role_client)
                Text("${stringResource(R.string.band_sync_role_label)}: $roleName")
                if (role == SyncRole.MASTER) {
                    // Only the host sees how many devices are connected. A client sees a fixed
                    // "connected to host" line instead.
                    Text("${stringResource(R.string.band_sync_devices_connected)}: $clientCount")
                } else {
                    Text(stringResource(R.string.band_sync_connected_to_host))
                }
                Button(onClick = viewModel::disconnect) { Text(stringResource(R.string.disconnect)) }
            }
            is SyncConnectionState.Error -> {
                Text(stringResource(R.string.band_sync_error_title), style = MaterialTheme.typography.titleMedium)
                // state is the smart-cast Error here, so its message is shown as given, in the
                // theme's error colour.
                Text(state.message, color = MaterialTheme.colorScheme.error)
                // A host starts again; a member goes back to the sessions found.
                Button(onClick = if (role == SyncRole.MASTER) viewModel::hostSession else viewModel::startDiscovery) {
                    Text(stringResource(R.string.band_sync_retry))
                }
            }
        }
    }
}

/**
 * Used by the Discovering and Registering states: a 16 dp spinner with a 2 dp stroke, 8 dp from
 * the text of the string resource id it is given.
 */
@Composable
private fun Progress(label: Int) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        Text(stringResource(label))
    }
}
