/*
 * Models the stages of a server sync as a sealed set, where only a failure carries a message.
 */
package com.norvetra.ui.screens.settings

sealed class ServerSyncStatus {
    data object Idle : ServerSyncStatus()
    data object Connecting : ServerSyncStatus()
    data object Syncing : ServerSyncStatus()
    data object Done : ServerSyncStatus()
    data class SyncError(val message: String = "") : ServerSyncStatus()
}
