package com.norvetra.ui.screens.settings

import androidx.work.WorkInfo

/**
 * Checked in priority order, so one running job shows Syncing even beside failures. An empty list,
 * or only blocked or cancelled jobs, gives Idle.
 */
fun mapWorkInfoToStatus(workInfos: List<WorkInfo>): ServerSyncStatus {
    return when {
        workInfos.any { it.state == WorkInfo.State.RUNNING } -> ServerSyncStatus.Syncing
        workInfos.any { it.state == WorkInfo.State.ENQUEUED } -> ServerSyncStatus.Connecting
        workInfos.any { it.state == WorkInfo.State.FAILED } -> {
            val msg = workInfos.first { it.state == WorkInfo.State.FAILED }.outputData.getString("error_message") ?: ""
            ServerSyncStatus.SyncError(msg)
        }
        workInfos.any { it.state == WorkInfo.State.SUCCEEDED } -> ServerSyncStatus.Done
        else -> ServerSyncStatus.Idle
    }
}
