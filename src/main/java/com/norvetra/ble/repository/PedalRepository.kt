/*
 * Sits between the app and PedalBleManager and remembers the pedal pairing and the USB keyboard
 * setting in a Preferences DataStore. Connection state, scan results and pedal events come
 * straight from the manager's flows. Connecting saves the device address, disconnecting deletes
 * it, and reconnectSavedPedal reads it back to connect again. Key events from HID devices go into
 * the manager so that they share one event stream with BLE input.
 */
package com.norvetra.ble.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.norvetra.ble.manager.PedalBleManager
import com.norvetra.ble.model.PedalConnectionState
import com.norvetra.ble.model.PedalDevice
import com.norvetra.ble.model.PedalEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

/**
 * The delegate yields one DataStore per file name, so every repository instance shares the same
 * pedal_prefs store.
 */
private val Context.pedalDataStore: DataStore<Preferences> by preferencesDataStore(name = "pedal_prefs")

class PedalRepository(private val context: Context) {

    // Each repository creates its own manager, and all flows below belong to that instance.
    private val bleManager = PedalBleManager(context)

    // ── BLE state ────────────────────────────────────────────────────────────
    val connectionState: StateFlow<PedalConnectionState> = bleManager.connectionState
    val pedalEvents: SharedFlow<PedalEvent> = bleManager.pedalEvents
    val scannedDevices: StateFlow<List<PedalDevice>> = bleManager.scannedDevices

    // ── USB keyboard state ───────────────────────────────────────────────────
    val isHidDevice: StateFlow<Boolean> = bleManager.isHidDevice

    companion object {
        val PAIRED_PEDAL_KEY = stringPreferencesKey("paired_pedal_address")
        val USB_KEYBOARD_ENABLED_KEY = booleanPreferencesKey("usb_keyboard_enabled")
    }

    // ── BLE operations ───────────────────────────────────────────────────────

    suspend fun startScan() = bleManager.startScan()
    fun stopScan() = bleManager.stopScan()

    suspend fun connectToDevice(device: PedalDevice) {
        bleManager.connectToDevice(device.address)
        // The address is written only after the connect call returns; if that call throws, nothing
        // is stored.
        context.pedalDataStore.edit { it[PAIRED_PEDAL_KEY] = device.address }
    }

    suspend fun disconnect() {
        bleManager.disconnectDevice()
        // With the key removed, reconnectSavedPedal finds null and does nothing.
        context.pedalDataStore.edit { it.remove(PAIRED_PEDAL_KEY) }
    }

    suspend fun reconnectSavedPedal() {
        // firstOrNull takes the current snapshot once instead of keeping a subscription.
        val savedAddress = context.pedalDataStore.data
            .map { it[PAIRED_PEDAL_KEY] }
            .firstOrNull()
        if (savedAddress != null) {
            bleManager.connectToDevice(savedAddress)
        }
    }

    // Emits again on each store edit and gives null while no pedal is saved.
    val savedPedalAddress: Flow<String?> =
        context.pedalDataStore.data.map { it[PAIRED_PEDAL_KEY] }

    // ── USB keyboard operations ──────────────────────────────────────────────

    /**
     * Forwards a key event from a HID device into the same stream as BLE events,
     * so observers of [pedalEvents] receive both.
     */
    fun onHidKeyEvent(event: PedalEvent) {
        bleManager.emitHidEvent(event)
    }

    /**
     * Persist whether the user has enabled USB keyboard input.
     */
    suspend fun setUsbKeyboardEnabled(enabled: Boolean) {
        context.pedalDataStore.edit { it[USB_KEYBOARD_ENABLED_KEY] = enabled }
    }

    /** Emits false when the setting has never been stored. */
    val usbKeyboardEnabledFlow: Flow<Boolean> =
        context.pedalDataStore.data.map { it[USB_KEYBOARD_ENABLED_KEY] ?: false }
}
