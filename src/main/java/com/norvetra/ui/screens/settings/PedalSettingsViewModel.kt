/*
 * Bridges the pedal settings screen to PedalRepository. Connection state, scan results, saved
 * address and the HID flag pass through unchanged, while the keyboard toggle and a derived
 * scanning flag become StateFlows held in viewModelScope. Each command (start or stop scan,
 * connect, disconnect, keyboard toggle) forwards to the repository. Suspend calls run in
 * viewModelScope, so they are cancelled when the ViewModel is cleared. A single autoStopJob ties
 * each scan to a 15-second timeout.
 */
package com.norvetra.ui.screens.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

import com.norvetra.NorveTraApplication
import com.norvetra.ble.model.PedalConnectionState
import com.norvetra.ble.model.PedalDevice
import com.norvetra.ble.repository.PedalRepository

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PedalSettingsViewModel(
    private val pedalRepository: PedalRepository,
) : ViewModel() {

    val connectionState = pedalRepository.connectionState
    val scannedDevices = pedalRepository.scannedDevices
    val savedPedalAddress = pedalRepository.savedPedalAddress

    val isHidDevice = pedalRepository.isHidDevice
    /**
     * Starts as false until the repository emits. WhileSubscribed(5_000) keeps the upstream
     * collected for five seconds after the last subscriber leaves, so a brief gap such as a
     * configuration change does not restart it.
     */
    val usbKeyboardEnabled = pedalRepository.usbKeyboardEnabledFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /**
     * True only while the connection state is Scanning; every other state maps to false.
     */
    val isScanning = connectionState.map { it is PedalConnectionState.Scanning }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    private var autoStopJob: Job? = null

    /**
     * Each call schedules its own stop 15 s later; a newer scan or stopScan cancels the pending
     * one, so it can't end a later scan early.
     */
    fun startScan() {
        autoStopJob?.cancel()
        autoStopJob = viewModelScope.launch {
            pedalRepository.startScan()
            // Auto-stop after 15 seconds
            delay(15_000)
            pedalRepository.stopScan()
        }
    }

    fun stopScan() {
        autoStopJob?.cancel()
        pedalRepository.stopScan()
    }

    fun connectToDevice(device: PedalDevice) {
        viewModelScope.launch {
            pedalRepository.connectToDevice(device)
        }
    }

    fun disconnect() {
        viewModelScope.launch {
            pedalRepository.disconnect()
        }
    }

    fun setUsbKeyboardEnabled(enabled: Boolean) {
        viewModelScope.launch {
            pedalRepository.setUsbKeyboardEnabled(enabled)
        }
    }

    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(
            modelClass: Class<T>,
            extras: CreationExtras,
        ): T {
            // Fails if the application is not NorveTraApplication.
            val app = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]
                    as NorveTraApplication
            return PedalSettingsViewModel(app.pedalRepository) as T
        }
    }
}
