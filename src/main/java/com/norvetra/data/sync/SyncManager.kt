/*
 * Schedules library syncing through WorkManager under two separate unique work names: an on-demand
 * one-time run and an hourly periodic run. Both run LibrarySyncWorker only while a network
 * connection is available. cancelAllSync stops both, while syncWorkInfo reports only the one-time
 * run.
 */
package com.norvetra.data.sync

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.norvetra.data.sync.workers.LibrarySyncWorker

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.Flow

class SyncManager(private val context: Context) {

    private val workManager = WorkManager.getInstance(context)

    companion object {
        private const val UNIQUE_WORK_NAME = "library_sync"
        private const val PERIODIC_WORK_NAME = "periodic_library_sync"
    }

    /**
     * Because of REPLACE, calling this while a run is pending or active cancels that run and
     * queues a fresh one. When the worker asks to retry, the first delay is 30 seconds and it
     * grows exponentially.
     */
    fun enqueueSync() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val syncRequest = OneTimeWorkRequestBuilder<LibrarySyncWorker>()
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()

        workManager.enqueueUniqueWork(
            UNIQUE_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            syncRequest
        )
    }

    /**
     * KEEP leaves an existing schedule untouched, so repeated calls do not reset the hourly timer.
     * Periodic runs also wait until the battery is not low.
     */
    fun schedulePeriodicSync() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .setRequiresBatteryNotLow(true)
            .build()

        val periodicRequest = PeriodicWorkRequestBuilder<LibrarySyncWorker>(
            1, TimeUnit.HOURS
        )
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()

        workManager.enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            periodicRequest
        )
    }

    fun cancelAllSync() {
        workManager.cancelUniqueWork(UNIQUE_WORK_NAME)
        workManager.cancelUniqueWork(PERIODIC_WORK_NAME)
    }

    /**
     * Each read builds a new Flow for the one-time work only, so periodic runs never appear in
     * this list.
     */
    val syncWorkInfo: Flow<List<WorkInfo>> get() {
        return workManager.getWorkInfosForUniqueWorkFlow(UNIQUE_WORK_NAME)
    }
}
