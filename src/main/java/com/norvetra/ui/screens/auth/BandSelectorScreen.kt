package com.norvetra.ui.screens.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import com.norvetra.data.remote.FetchBandsResult
import kotlinx.coroutines.launch

/**
 * Lists the signed-in user's bands; choosing one makes it the active band.
 */
@Composable
fun BandSelectorScreen(onBandSelected: () -> Unit, onCreateBand: () -> Unit, onJoinBand: () -> Unit) {
    val app = LocalContext.current.applicationContext as NorveTraApplication
    val scope = rememberCoroutineScope()
    var result by remember { mutableStateOf<FetchBandsResult?>(null) }
    var attempt by remember { mutableIntStateOf(0) }
    LaunchedEffect(attempt) { result = app.bandRepository.fetchBands() }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.auth_select_band_title), style = MaterialTheme.typography.headlineMedium)
        when (val fetched = result) {
            null -> CircularProgressIndicator()
            is FetchBandsResult.Error -> {
                Text(fetched.message, color = MaterialTheme.colorScheme.error)
                TextButton(onClick = { result = null; attempt++ }) { Text(stringResource(R.string.retry)) }
            }
            is FetchBandsResult.Success -> {
                if (fetched.bands.isEmpty()) Text(stringResource(R.string.auth_no_bands_message))
                fetched.bands.forEach { band ->
                    val tier = when (band.tier) {
                        "pro" -> R.string.band_tier_pro
                        "band" -> R.string.band_tier_band
                        else -> R.string.band_tier_free
                    }
                    ListItem(
                        headlineContent = { Text(band.name) },
                        supportingContent = { Text(stringResource(tier)) },
                        modifier = Modifier.clickable {
                            scope.launch {
                                app.bandRepository.switchBand(band.id, band.name)
                                onBandSelected()
                            }
                        },
                    )
                }
            }
        }
        Button(onClick = onCreateBand, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.auth_start_band_title)) }
        OutlinedButton(onClick = onJoinBand, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.auth_join_band_title)) }
    }
}
