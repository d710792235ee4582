package com.norvetra.ui.screens.performance

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.norvetra.R
import com.norvetra.pulse.model.AudioSourceType
import com.norvetra.pulse.model.PulseConfidence
import com.norvetra.ui.theme.NorveTraSyncError
import com.norvetra.ui.theme.NorveTraSyncLocked
import com.norvetra.ui.theme.NorveTraSyncPending
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.emptyFlow

/** Pulse mode: the setlist scrolls at the tempo the microphone hears, once the microphone may be used. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PulsePerformanceScreen(viewModel: PulsePerformanceViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    var granted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    var denied by remember { mutableStateOf(false) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it; denied = !it }
    LaunchedEffect(granted) { if (granted) viewModel.onPermissionGranted() }

    val state by viewModel.state.collectAsState()
    val bpm by viewModel.detectedBpm.collectAsState()
    val confidence by viewModel.confidence.collectAsState()
    val audioSource by viewModel.audioSource.collectAsState()
    val isWarmingUp by viewModel.isWarmingUp.collectAsState()
    val pixelsPerBeat by viewModel.pixelsPerBeat.collectAsState()
    val scrollState = rememberScrollState()
    LaunchedEffect(viewModel) { viewModel.scrollResetSignal.drop(1).collect { scrollState.scrollTo(0) } }
    val s = state
    Scaffold(
        topBar = {
            TopAppBar(
                title = { PerformanceTitle(stringResource(R.string.pulse_title), s) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.Close, stringResource(R.string.cd_close)) } },
                actions = {
                    val color = when (confidence) {
                        PulseConfidence.LOCKED -> NorveTraSyncLocked
                        PulseConfidence.SEARCHING -> NorveTraSyncPending
                        PulseConfidence.LOST -> NorveTraSyncError
                    }
                    PulseTopBarStatus(confidence, color, bpm)
                    if (audioSource == AudioSourceType.USB_C_DAC) Icon(Icons.Default.Usb, stringResource(R.string.cd_pulse_usb_dac), Modifier.padding(end = 8.dp))
                    else Icon(Icons.Default.Mic, stringResource(R.string.cd_pulse_phone_mic), Modifier.padding(end = 8.dp))
                },
            )
        },
        bottomBar = {
            if (s != null) Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly) {
                IconButton(onClick = viewModel::previousSong, enabled = s.hasPrevious) { Icon(Icons.Default.SkipPrevious, stringResource(R.string.cd_previous)) }
                IconButton(onClick = viewModel::nextSong, enabled = s.hasNext) { Icon(Icons.Default.SkipNext, stringResource(R.string.cd_next)) }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            val current = s?.currentSong
            if (!granted) {
                MicrophoneRequest(denied, onGrant = { permission.launch(Manifest.permission.RECORD_AUDIO) }) {
                    context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)))
                }
            } else if (current == null) {
                CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).padding(16.dp))
            } else {
                if (isWarmingUp) {
                    Text(stringResource(R.string.pulse_warmup_listening), Modifier.padding(horizontal = 8.dp), fontWeight = FontWeight.Bold)
                    Text(stringResource(R.string.pulse_warmup_hint), Modifier.padding(horizontal = 8.dp), style = MaterialTheme.typography.bodySmall)
                } else if (confidence == PulseConfidence.LOST) {
                    Text(stringResource(R.string.pulse_signal_lost), Modifier.padding(horizontal = 8.dp), color = NorveTraSyncError)
                }
                PerformanceSongContent(
                    performanceSong = current.copy(effectiveBpm = bpm),
                    isPlaying = s.isPlaying,
                    pixelsPerBeat = pixelsPerBeat,
                    scrollState = scrollState,
                    steps = emptyFlow(),
                    syncScrollPosition = -1f,
                    onScrollPositionChanged = {},
                    onScrollToBottom = {},
                    restoredScrollOffset = 0,
                    pdfHint = stringResource(R.string.pulse_pdf_no_autoscroll),
                )
            }
        }
    }
}

@Composable
private fun MicrophoneRequest(denied: Boolean, onGrant: () -> Unit, onOpenSettings: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(24.dp), Arrangement.spacedBy(12.dp), Alignment.CenterHorizontally) {
        Text(stringResource(R.string.pulse_mic_required), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.pulse_mic_rationale))
        Button(onClick = onGrant) { Text(stringResource(R.string.pulse_grant_access)) }
        if (denied) TextButton(onClick = onOpenSettings) { Text(stringResource(R.string.pulse_mic_settings)) }
    }
}
