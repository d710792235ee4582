/*
 * Shows a scrollable About page with the launcher icon, app name, version and tagline, plus a
 * field where the user types a band key. The typed key lives only in this composition's remembered
 * state. The join button trims the key and passes it up through onConnectBand. Back presses from
 * the system and from the app bar icon both go to onBack.
 */
package com.norvetra

import androidx.activity.compose.BackHandler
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norvetra.ui.screens.settings.BackNavigationIcon

/**
 * App name, version and tagline, and a band key field whose button hands the key to
 * [onConnectBand].
 */
@Composable
fun AboutScreen(onBack: () -> Unit, onConnectBand: (String) -> Unit) {
    // Starts empty each time the screen is entered. remember keeps the typed text across
    // recompositions, but not after leaving the screen or across configuration changes.
    var bandKey by remember { mutableStateOf("") }
    // Sends the system back gesture to the same callback as the app bar's back icon, so both leave
    // the screen the same way.
    BackHandler(onBack = onBack)
    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = { BackNavigationIcon(onBack) },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(painterResource(R.drawable.ic_launcher_foreground), stringResource(R.string.cd_norvetra_icon), Modifier.size(96.dp))
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
            // The version name comes from BuildConfig at build time, so it always matches the
            // installed build. It is joined to the label with a single space.
            Text("${stringResource(R.string.settings_version)} ${BuildConfig.VERSION_NAME}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(stringResource(R.string.settings_about_tagline), style = MaterialTheme.typography.bodyLarge)
            OutlinedTextField(
                bandKey, { bandKey = it }, Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.band_setup_api_key_label)) }, singleLine = true,
            )
            // Disabled while the field is empty or holds only whitespace, so onConnectBand never
            // receives a blank key. Surrounding spaces are trimmed first, e.g. a pasted " abc "
            // arrives as "abc".
            Button(onClick = { onConnectBand(bandKey.trim()) }, enabled = bandKey.isNotBlank()) {
                Text(stringResource(R.string.auth_join_band_title))
            }
        }
    }
}
