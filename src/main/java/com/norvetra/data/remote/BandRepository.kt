/*
 * Loads the user's bands from BandApi and keeps the last successful list in memory. Switching
 * bands stores the choice in AuthManager, invalidates the API client and queues a sync.
 */
package com.norvetra.data.remote

import android.util.Log
import com.norvetra.data.remote.api.BandApi
import com.norvetra.data.remote.api.BandDto
import com.norvetra.data.sync.SyncManager

class BandRepository(
    private val bandApi: BandApi,
    private val authManager: AuthManager,
    private val apiClient: NorveTraApiClient,
    private val syncManager: SyncManager? = null,
) {
    private var cachedBands: List<BandDto> = emptyList()

    companion object {
        private const val TAG = "BandRepository"
    }

    suspend fun fetchBands(): FetchBandsResult {
        return try {
            val bands = bandApi.getMyBands()
            // The cache is replaced only on success, so a failed fetch keeps the previous list.
            cachedBands = bands
            FetchBandsResult.Success(bands)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch bands", e)
            FetchBandsResult.Error(e.message ?: e.javaClass.simpleName)
        }
    }

    fun getCachedBands(): List<BandDto> = cachedBands

    /**
     * The band is stored before the client is invalidated; without a SyncManager, no sync is
     * queued.
     */
    suspend fun switchBand(bandId: String, bandName: String? = null) {
        authManager.setActiveBandId(bandId, bandName)
        apiClient.invalidate()
        syncManager?.enqueueSync()
        Log.d(TAG, "Switched to band: $bandId ($bandName)")
    }
}
