package com.norvetra.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norvetra.NorveTraApplication
import com.norvetra.R
import com.norvetra.data.remote.api.BandApi
import com.norvetra.data.remote.api.BandDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Starts a new band or joins one by invite code or link, makes it the active band and calls
 * [onComplete]; the personal library goes on without a band.
 */
@Composable
fun BandOnboardingScreen(onComplete: () -> Unit) {
    val app = LocalContext.current.applicationContext as NorveTraApplication
    val bandApi = remember { BandApi(app.apiClient) }
    val scope = rememberCoroutineScope()
    var bandName by remember { mutableStateOf("") }
    var invite by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var joining by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun enter(join: Boolean, call: suspend BandApi.() -> BandDto) {
        busy = true
        joining = join
        error = null
        // On the main thread, where navigation runs, whatever thread the network call resumes on.
        scope.launch(Dispatchers.Main) {
            val band = try {
                bandApi.call()
            } catch (e: Exception) {
                error = e.message ?: e.javaClass.simpleName
                busy = false
                return@launch
            }
            app.bandRepository.switchBand(band.id, band.name)
            busy = false
            onComplete()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(stringResource(R.string.auth_onboarding_title), style = MaterialTheme.typography.headlineMedium)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.auth_start_band_title), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.auth_start_band_desc))
                OutlinedTextField(bandName, { bandName = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.auth_band_name_label)) }, singleLine = true)
                Button(onClick = { enter(false) { createBand(bandName.trim(), "band") } }, enabled = !busy && bandName.isNotBlank()) {
                    Text(stringResource(R.string.auth_create_band_button))
                }
            }
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.auth_join_band_title), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.auth_join_band_desc))
                OutlinedTextField(invite, { invite = it }, Modifier.fillMaxWidth(), placeholder = { Text(stringResource(R.string.auth_join_band_placeholder)) }, singleLine = true)
                Button(onClick = { enter(true) { joinBand(invite) } }, enabled = !busy && invite.isNotBlank()) {
                    Text(stringResource(if (busy && joining) R.string.auth_joining else R.string.auth_join_band_title))
                }
            }
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.auth_personal_library_title), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.auth_personal_library_desc))
                TextButton(onClick = onComplete, enabled = !busy) { Text(stringResource(R.string.auth_personal_library_title)) }
            }
        }
    }
}
