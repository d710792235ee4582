/*
 * Renders the server sync settings screen. It collects the view model's state flows as Compose
 * state and shows a status badge, a sync toggle card and, when sync is on, cards for server URL,
 * API key, connection test, sync options and setup instructions. When sync is off, a single hint
 * card replaces those cards. A connection test result from the view model is shown once as a
 * snackbar and then cleared through the view model. SyncStatusBadge maps each sync status to an
 * icon, colour and label, and spins the icon only while syncing.
 */
package com.norvetra.ui.screens.settings

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvetra.R

/**
 * With no view model passed in, one is obtained through ServerSyncSettingsViewModel.Factory. Each
 * user action on the cards below goes to that instance, and its flows feed the values read here.
 */
@Composable
fun ServerSyncSettingsScreen(
    onBack: () -> Unit,
    onBandSetup: () -> Unit = {},
    viewModel: ServerSyncSettingsViewModel = viewModel(factory = ServerSyncSettingsViewModel.Factory)
) {
    // Each collectAsState turns a view model flow into Compose state, so a new emission recomposes
    // the parts of the screen that read that value.
    val serverUrl by viewModel.serverUrl.collectAsState()
    val apiKey by viewModel.apiKey.collectAsState()
    val syncEnabled by viewModel.syncEnabled.collectAsState()
    val syncStatus by viewModel.syncStatus.collectAsState()

    val isSyncing by viewModel.isSyncing.collectAsState()
    val isTesting by viewModel.isTesting.collectAsState()
    val testResult by viewModel.testResult.collectAsState()
    val hasSeenSyncTooltip by viewModel.hasSeenSyncTooltip.collectAsState()

    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // The key's visibility is held here rather than in the view model and is kept only with
    // remember. It therefore goes back to hidden whenever the screen leaves composition, and the
    // card changes it through the setter lambda passed down.
    var apiKeyVisible by remember { mutableStateOf(false) }

    // Show the connection test result once, then clear it.
    LaunchedEffect(testResult) {
        // The effect is keyed on testResult, so it restarts only when the value changes.
        // showSnackbar suspends until the snackbar is dismissed or times out, so clearTestResult
        // runs after the message is gone. If a new result arrives first, this run is cancelled
        // before it clears.
        testResult?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearTestResult()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.screen_server_sync)) },
                navigationIcon = { BackNavigationIcon(onBack = onBack) }
            )
        },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.Start
        ) {
            SyncStatusBadge(
                status = syncStatus,
                modifier = Modifier.padding(vertical = 4.dp)
            )

            Card(modifier = Modifier.fillMaxWidth()) {
                SyncToggleContent(viewModel, syncEnabled)
            }

            // With sync off, the URL, key, test and option cards leave composition entirely, and
            // only the hint that sync is off is shown.
            if (syncEnabled) {
                Card(modifier = Modifier.fillMaxWidth()) {
                    ServerUrlContent(viewModel, serverUrl)
                }

                Card(modifier = Modifier.fillMaxWidth()) {
                    ApiKeyContent(
                        viewModel = viewModel,
                        apiKey = apiKey,
                        apiKeyVisible = apiKeyVisible,
                        onApiKeyVisibleChange = { apiKeyVisible = it },
                        modifier = Modifier.padding(16.dp)
                    )
                }

                Card(modifier = Modifier.fillMaxWidth()) {
                    TestConnectionContent(
                        viewModel = viewModel,
                        isTesting = isTesting,
                        serverUrl = serverUrl,
                        apiKey = apiKey,
                        modifier = Modifier.padding(16.dp)
                    )
                }

                Card(modifier = Modifier.fillMaxWidth()) {
                    // Inside this branch syncEnabled is always true, because the cards are only
                    // composed when it is set.
                    SyncOptionsContent(
                        viewModel = viewModel,
                        hasSeenSyncTooltip = hasSeenSyncTooltip,
                        isSyncing = isSyncing,
                        syncEnabled = syncEnabled,
                        apiKey = apiKey,
                        modifier = Modifier.padding(16.dp)
                    )
                }

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                ) {
                    SetupInstructionsContent(modifier = Modifier.padding(16.dp))
                }
            } else {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                ) {
                    SyncDisabledHintContent(modifier = Modifier.padding(16.dp))
                }
            }

            // This button sits outside the syncEnabled branch, so it shows in both states. With
            // the default onBandSetup, tapping it does nothing.
            OutlinedButton(
                onClick = onBandSetup,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Connect to a band")
            }
        }
    }
}

@Composable
fun SyncStatusBadge(status: ServerSyncStatus, modifier: Modifier = Modifier) {
    // The transition keeps animating for as long as the badge is composed, whatever the status.
    // tween(1000) with LinearEasing and Restart turns 0 to 360 degrees evenly, which is one full
    // turn per second.
    val infiniteTransition = rememberInfiniteTransition(label = "sync_rotate")
    val rotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Restart),
        label = "sync_rotation"
    )

    // The when is used as an expression, so every status must yield an icon, colour and label. For
    // SyncError with message "timeout", the label is the error string, then ": timeout". A blank
    // message gives the error string alone.
    val (icon, color, label) = when (status) {
        ServerSyncStatus.Idle -> Triple(
            Icons.Filled.CloudOff, MaterialTheme.colorScheme.outline, stringResource(R.string.sync_status_idle)
        )
        ServerSyncStatus.Connecting -> Triple(
            Icons.Filled.Cloud, MaterialTheme.colorScheme.primary, stringResource(R.string.sync_status_connecting)
        )
        ServerSyncStatus.Syncing -> Triple(
            Icons.Filled.Sync, MaterialTheme.colorScheme.primary, stringResource(R.string.sync_status_syncing)
        )
        // Done uses a fixed green instead of a theme colour, so it looks the same under any colour
        // scheme.
        ServerSyncStatus.Done -> Triple(
            Icons.Filled.CloudDone, Color(0xFF22C55E), stringResource(R.string.sync_status_done)
        )
        is ServerSyncStatus.SyncError -> Triple(
            Icons.Filled.CloudOff,
            MaterialTheme.colorScheme.error,
            if (status.message.isNotBlank()) "${stringResource(R.string.sync_status_error)}: ${status.message}"
            else stringResource(R.string.sync_status_error)
        )
    }

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = color,
            modifier = if (status is ServerSyncStatus.Syncing) Modifier.graphicsLayer { rotationZ = rotation } else Modifier
        )
        Text(label, color = color, style = MaterialTheme.typography.bodyMedium)
    }
}
