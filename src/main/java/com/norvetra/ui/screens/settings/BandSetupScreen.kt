package com.norvetra.ui.screens.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvetra.R

/** The band's join QR and link for the current API key, and the way to server sync. */
@Composable
fun BandSetupScreen(
    onNavigateBack: () -> Unit,
    onServerSync: () -> Unit,
    viewModel: BandSetupViewModel = viewModel(factory = BandSetupViewModel.Factory),
) {
    val joinUrl by viewModel.joinUrl.collectAsState()
    val qrBitmap by viewModel.qrBitmap.collectAsState()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.band_setup_title)) },
                navigationIcon = { BackNavigationIcon(onBack = onNavigateBack) },
            )
        },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
    ) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (joinUrl.isBlank()) {
                Text(stringResource(R.string.band_setup_no_api_key))
            } else {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(stringResource(R.string.band_setup_scan_prompt), textAlign = TextAlign.Center)
                        qrBitmap?.let {
                            Image(it, contentDescription = stringResource(R.string.qr_join_description), modifier = Modifier.size(240.dp))
                        }
                    }
                    BandSetupCardContent(
                        joinUrl = joinUrl,
                        clipboardManager = LocalClipboardManager.current,
                        scope = scope,
                        snackbarHostState = snackbarHostState,
                        linkCopiedMessage = stringResource(R.string.band_setup_link_copied),
                    )
                }
            }
            Button(onClick = onServerSync, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.screen_server_sync))
            }
        }
    }
}
