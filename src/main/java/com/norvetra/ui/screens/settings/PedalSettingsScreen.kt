/*
 * Shows the foot pedal screen: Bluetooth permission first, then the paired pedal, scanning and the
 * devices found, then the keyboard pedal switch and a fixed key mapping. State comes from
 * PedalSettingsViewModel's flows, and actions call its scan, connect and disconnect methods
 * directly. The permission flag, and whether a scan was ever started, are kept in the composition,
 * so they reset when the screen is created again. Without permission, only the Bluetooth part is
 * replaced by a request card.
 */
package com.norvetra.ui.screens.settings

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvetra.R
import com.norvetra.ble.model.PedalConnectionState

/** Before Android 12 a BLE scan needs the location permission instead. */
private val blePermissions =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

/** What each key of a keyboard pedal does in performance. */
private val keyMapping = listOf(
    R.string.pedal_key_arrow_right to R.string.pedal_key_next_viewport,
    R.string.pedal_key_arrow_left to R.string.pedal_key_prev_viewport,
    R.string.pedal_key_spacebar to R.string.pedal_key_next_song,
)

/**
 * The foot pedal: Bluetooth permission, scan and connect, the paired pedal, the keyboard pedal
 * switch and the key mapping.
 */
@Composable
fun PedalSettingsScreen(
    onBack: () -> Unit,
    viewModel: PedalSettingsViewModel = viewModel(factory = PedalSettingsViewModel.Factory()),
) {
    val context = LocalContext.current
    val connectionState by viewModel.connectionState.collectAsState()
    val devices by viewModel.scannedDevices.collectAsState()
    // savedPedalAddress is collected with an explicit initial null, so the paired card can be
    // missing until it emits. The other flows are collected as StateFlows.
    val savedAddress by viewModel.savedPedalAddress.collectAsState(initial = null)
    val isHid by viewModel.isHidDevice.collectAsState()
    val usbKeyboardEnabled by viewModel.usbKeyboardEnabled.collectAsState()
    val isScanning by viewModel.isScanning.collectAsState()
    // Checked once, when the screen is first composed, and then changed only by the launcher's
    // result. Every permission in blePermissions must be granted, so on Android 12 and later
    // holding only BLUETOOTH_SCAN still counts as not granted.
    var granted by remember {
        mutableStateOf(blePermissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED })
    }
    // Tells "never scanned" apart from "scanned and found nothing", so the no-devices text appears
    // only after a scan has been started and has stopped.
    var hasScanned by remember { mutableStateOf(false) }
    // Any denied permission in the result leaves granted false and keeps the request card in
    // place.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        granted = result.values.all { it }
    }

    SettingsScaffold(R.string.screen_pedal, onBack) {
        if (!granted) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text(stringResource(R.string.pedal_ble_permission_title), style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(R.string.pedal_ble_permission_body))
                    Button(onClick = { permissionLauncher.launch(blePermissions) }) { Text(stringResource(R.string.permission_grant)) }
                }
            }
        } else {
            // Only a Connected state carries an address and a name. Otherwise the saved address is
            // used, so a pedal paired earlier still shows while disconnected, under the
            // unknown-device name.
            val connected = connectionState as? PedalConnectionState.Connected
            val pairedAddress = connected?.deviceAddress ?: savedAddress
            if (pairedAddress != null) {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        Text(stringResource(R.string.pedal_paired_title), style = MaterialTheme.typography.titleMedium)
                        Row {
                            Text(connected?.deviceName ?: stringResource(R.string.pedal_unknown_device))
                            // isHid is the screen-wide flag for the pedal. The device list below
                            // uses each device's own isHidDevice instead.
                            if (isHid) HidBadge()
                        }
                        Text(pairedAddress, style = MaterialTheme.typography.bodySmall)
                        if (isHid) Text(stringResource(R.string.pedal_hid_warning), color = MaterialTheme.colorScheme.error)
                        OutlinedButton(onClick = viewModel::disconnect) { Text(stringResource(R.string.pedal_disconnect)) }
                    }
                }
            }
            if (isScanning) {
                OutlinedButton(onClick = viewModel::stopScan) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.pedal_scanning))
                }
            } else {
                // hasScanned is set before the scan starts, so the empty-result text can appear
                // once the scan stops.
                Button(onClick = { hasScanned = true; viewModel.startScan() }) { Text(stringResource(R.string.pedal_scan)) }
            }
            Text(stringResource(R.string.pedal_scan_stops), style = MaterialTheme.typography.bodySmall)
            (connectionState as? PedalConnectionState.Error)?.let { Text(it.message, color = MaterialTheme.colorScheme.error) }
            // Each found device is a row that connects on tap, and a null name shows the
            // unknown-device text. The list stays visible after the scan stops for as long as the
            // view model keeps the devices.
            if (devices.isNotEmpty()) {
                SectionTitle(R.string.pedal_found_devices)
                devices.forEach { device ->
                    ListItem(
                        headlineContent = { Text(device.name ?: stringResource(R.string.pedal_unknown_device)) },
                        supportingContent = { Text(device.address) },
                        trailingContent = if (device.isHidDevice) { { HidBadge() } } else null,
                        modifier = Modifier.clickable { viewModel.connectToDevice(device) },
                    )
                }
            } else if (hasScanned && !isScanning) {
                Text(stringResource(R.string.pedal_no_devices))
            }
        }

        SectionTitle(R.string.pedal_usb_mode_label)
        ListItem(
            headlineContent = { Text(stringResource(R.string.pedal_usb_keyboard_title)) },
            supportingContent = { Text(stringResource(R.string.pedal_usb_keyboard_subtitle)) },
            trailingContent = { Switch(usbKeyboardEnabled, onCheckedChange = viewModel::setUsbKeyboardEnabled) },
        )

        SectionTitle(R.string.pedal_key_mapping_title)
        // Each pair is a key's label and its action, shown as two columns of equal width.
        keyMapping.forEach { (key, action) ->
            Row(Modifier.fillMaxWidth()) {
                Text(stringResource(key), Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
                Text(stringResource(action), Modifier.weight(1f))
            }
        }
    }
}

/**
 * A chip with an empty onClick, used only as a label marking a HID device.
 */
@Composable
private fun HidBadge() {
    SuggestionChip(onClick = {}, label = { Text(stringResource(R.string.pedal_hid_badge)) }, modifier = Modifier.padding(start = 8.dp))
}
