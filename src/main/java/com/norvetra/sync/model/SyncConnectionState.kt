/*
 * Connection lifecycle states; only Connected carries a device count, and only Error carries a
 * message.
 */
package com.norvetra.sync.model

sealed class SyncConnectionState {
    data object Disconnected : SyncConnectionState()
    data object Discovering : SyncConnectionState()
    data object Registering : SyncConnectionState()
    data class Connected(val deviceCount: Int) : SyncConnectionState()
    data class Error(val message: String) : SyncConnectionState()
}
