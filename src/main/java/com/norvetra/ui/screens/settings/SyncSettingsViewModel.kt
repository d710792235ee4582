/*
 * Re-exposes the sync repository's connection state, role, discovered devices and client count as
 * read-only flows, and forwards the settings screen's actions to the repository. Hosting and
 * joining run in the view model's coroutine scope and start the foreground service before calling
 * the repository. Disconnecting calls the repository first and stops the service afterwards. The
 * nested factory builds the view model from the application's repository and application context.
 */
package com.norvetra.ui.screens.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.norvetra.NorveTraApplication
import com.norvetra.sync.model.SyncConnectionState
import com.norvetra.sync.model.SyncDevice
import com.norvetra.sync.model.SyncRole
import com.norvetra.sync.repository.SyncRepository
import com.norvetra.sync.service.SyncForegroundService
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SyncSettingsViewModel(
    private val syncRepository: SyncRepository,
    private val context: Context
) : ViewModel() {
    /**
     * Each flow is the repository's own instance, so the screen sees exactly what the repository
     * emits and the view model keeps no state of its own.
     */
    val connectionState: StateFlow<SyncConnectionState>      = syncRepository.connectionState
    val role: StateFlow<SyncRole>                             = syncRepository.role
    val discoveredDevices: StateFlow<List<SyncDevice>>        = syncRepository.discoveredDevices
    val connectedClientCount: StateFlow<Int>                  = syncRepository.connectedClientCount

    fun hostSession() {
        viewModelScope.launch {
            SyncForegroundService.start(context)
            syncRepository.hostSession()
        }
    }

    /**
     * Unlike hosting and joining, discovery runs directly on the caller's thread and does not
     * start the foreground service.
     */
    fun startDiscovery() {
        syncRepository.startDiscovery()
    }

    fun joinSession(device: SyncDevice) {
        viewModelScope.launch {
            // The foreground service is started before connecting to the host.
            SyncForegroundService.start(context)
            syncRepository.joinSession(device)
        }
    }

    /**
     * Both calls run synchronously here, with no coroutine, so the service stops only after the
     * repository's disconnect returns.
     */
    fun disconnect() {
        syncRepository.disconnect()
        SyncForegroundService.stop(context)
    }

    /**
     * Passing the application context rather than an activity context keeps the view model from
     * holding a reference to any one screen.
     */
    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
            // Throws if the extras lack the application or it is not a NorveTraApplication.
            val application = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as NorveTraApplication
            return SyncSettingsViewModel(
                syncRepository = application.syncRepository,
                context        = application.applicationContext
            ) as T
        }
    }
}
