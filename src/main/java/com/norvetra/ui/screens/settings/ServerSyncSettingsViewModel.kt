/*
 * Manages server sync settings. The URL, API key and enabled flag load from SyncConfig on
 * creation, are edited through StateFlows and are written back together to the sync DataStore on
 * every change. Sync worker WorkInfo from SyncManager is reduced by mapWorkInfoToStatus into a
 * single ServerSyncStatus, and isSyncing is derived from that status. Enabling sync schedules
 * periodic work and disabling cancels it. syncNow queues a one-off run, and testConnection probes
 * the server over OkHttp, reporting through testResult and isTesting.
 */
package com.norvetra.ui.screens.settings

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.work.WorkInfo
import com.norvetra.NorveTraApplication
import com.norvetra.R
import com.norvetra.data.repository.TooltipRepository
import com.norvetra.data.sync.SyncConfig
import com.norvetra.data.sync.SyncManager
import com.norvetra.data.sync.syncDataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

/**
 * Picks one status by fixed priority: RUNNING over ENQUEUED over FAILED over SUCCEEDED. For
 * example, a list holding one SUCCEEDED and one ENQUEUED entry yields Connecting, and an empty
 * list yields Idle.
 */
fun mapWorkInfoToStatus(workInfos: List<WorkInfo>): ServerSyncStatus {
    return when {
        workInfos.any { it.state == WorkInfo.State.RUNNING } -> ServerSyncStatus.Syncing
        workInfos.any { it.state == WorkInfo.State.ENQUEUED } -> ServerSyncStatus.Connecting
        workInfos.any { it.state == WorkInfo.State.FAILED } -> {
            // Uses the error_message output of the first failed entry, or an empty string when
            // that key is absent.
            val msg = workInfos.first { it.state == WorkInfo.State.FAILED }.outputData.getString("error_message") ?: ""
            ServerSyncStatus.SyncError(msg)
        }
        workInfos.any { it.state == WorkInfo.State.SUCCEEDED } -> ServerSyncStatus.Done
        else -> ServerSyncStatus.Idle
    }
}

/**
 * ViewModel for the Server Sync Settings screen.
 */
class ServerSyncSettingsViewModel(
    private val context: Context,
    private val syncManager: SyncManager,
    private val tooltipRepository: TooltipRepository = TooltipRepository(context)
) : ViewModel() {

    private val _serverUrl = MutableStateFlow("")
    val serverUrl: StateFlow<String> = _serverUrl.asStateFlow()

    private val _apiKey = MutableStateFlow("")
    val apiKey: StateFlow<String> = _apiKey.asStateFlow()

    private val _syncEnabled = MutableStateFlow(false)
    val syncEnabled: StateFlow<Boolean> = _syncEnabled.asStateFlow()

    private val _syncStatus = MutableStateFlow<ServerSyncStatus>(ServerSyncStatus.Idle)
    val syncStatus: StateFlow<ServerSyncStatus> = _syncStatus.asStateFlow()

    /** Whether a sync is currently in-flight. */
    val isSyncing: StateFlow<Boolean> = _syncStatus
        .map { it is ServerSyncStatus.Syncing }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val _isTesting = MutableStateFlow(false)
    val isTesting: StateFlow<Boolean> = _isTesting.asStateFlow()

    private val _testResult = MutableStateFlow<String?>(null)
    val testResult: StateFlow<String?> = _testResult.asStateFlow()

    /**
     * Starts as true, so the tooltip stays hidden until the repository flow reports that it has
     * not been seen.
     */
    val hasSeenSyncTooltip = tooltipRepository.hasSeenTooltip("sync")
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    fun markSyncTooltipSeen() {
        viewModelScope.launch {
            tooltipRepository.markTooltipSeen("sync")
        }
    }

    /**
     * Both coroutines run concurrently. Until the config load finishes, the URL and key stay empty
     * and sync reads as disabled.
     */
    init {
        // Load current settings
        viewModelScope.launch {
            val config = SyncConfig.fromDataStore(context)
            _serverUrl.value = config.serverUrl
            _apiKey.value = config.apiKey
            _syncEnabled.value = config.enabled
        }

        // Observe sync worker status
        viewModelScope.launch {
            // Recomputes the status on every WorkInfo emission for as long as viewModelScope is
            // active.
            syncManager.syncWorkInfo.collect { workInfos ->
                _syncStatus.value = mapWorkInfoToStatus(workInfos)
            }
        }
    }

    fun updateServerUrl(url: String) {
        _serverUrl.value = url
        // The in-memory value updates at once. Persistence follows asynchronously and writes all
        // three fields, not only the changed one.
        viewModelScope.launch { saveToDataStore() }
    }

    fun updateApiKey(key: String) {
        _apiKey.value = key
        viewModelScope.launch { saveToDataStore() }
    }

    fun toggleSync(enabled: Boolean) {
        _syncEnabled.value = enabled
        viewModelScope.launch {
            // Saving comes before scheduling or cancelling, so the stored enabled flag already
            // matches when the work change happens.
            saveToDataStore()
            if (enabled) {
                syncManager.schedulePeriodicSync()
            } else {
                syncManager.cancelAllSync()
            }
        }
    }

    fun syncNow() {
        // Only the enabled flag and a non-blank key are checked here; the server URL is not.
        if (_syncEnabled.value && _apiKey.value.isNotBlank()) {
            syncManager.enqueueSync()
            _testResult.value = context.getString(R.string.server_sync_test_started)
        } else {
            _testResult.value = context.getString(R.string.server_sync_enable_first)
        }
    }

    /**
     * Tests the connection to the server by calling GET /api/songs with the API key.
     */
    fun testConnection() {
        val url = _serverUrl.value
        val key = _apiKey.value

        if (url.isBlank() || key.isBlank()) {
            _testResult.value = context.getString(R.string.server_sync_fill_fields)
            return
        }

        // isTesting is raised before launching and cleared in the finally block, so it returns to
        // false whatever the outcome. The previous result is cleared so no stale message remains
        // while the test runs.
        _isTesting.value = true
        _testResult.value = null
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    // Builds a new client for each test, with five-second connect and read
                    // timeouts; a timeout surfaces as the SocketTimeoutException caught below.
                    val client = OkHttpClient.Builder()
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(5, TimeUnit.SECONDS)
                        .build()
                    val request = Request.Builder()
                        .url("${_serverUrl.value}/api/songs")
                        .addHeader("X-API-Key", _apiKey.value)
                        .get()
                        .build()
                    val response = client.newCall(request).execute()
                    // Any 2xx code counts as success, and 401 and 404 get their own messages. Any
                    // other code, such as 500, is inserted into the generic failure message.
                    when {
                        response.isSuccessful -> context.getString(R.string.server_sync_success)
                        response.code == 401 -> context.getString(R.string.server_sync_invalid_key)
                        response.code == 404 -> context.getString(R.string.server_sync_no_endpoint)
                        else -> context.getString(R.string.server_sync_failed, response.code)
                    }
                }
                _testResult.value = result
            } catch (e: UnknownHostException) {
                _testResult.value = context.getString(R.string.server_sync_unreachable)
            } catch (e: SocketTimeoutException) {
                _testResult.value = context.getString(R.string.server_sync_timeout)
            } catch (e: Exception) {
                // Catches all other failures. The message falls back to the exception's simple
                // class name when the exception has no message.
                _testResult.value = context.getString(R.string.server_sync_error, e.message ?: e.javaClass.simpleName)
            } finally {
                _isTesting.value = false
            }
        }
    }

    fun clearTestResult() {
        _testResult.value = null
    }

    /**
     * Edits all three keys in one transaction, so the stored URL, key and flag are written
     * together from the current in-memory values.
     */
    private suspend fun saveToDataStore() {
        context.syncDataStore.edit { prefs ->
            prefs[SERVER_URL_KEY] = _serverUrl.value
            prefs[API_KEY_KEY] = _apiKey.value
            prefs[ENABLED_KEY] = _syncEnabled.value
        }
    }

    companion object {
        // DataStore keys
        private val SERVER_URL_KEY = stringPreferencesKey("sync_server_url")
        private val API_KEY_KEY = stringPreferencesKey("sync_api_key")
        private val ENABLED_KEY = booleanPreferencesKey("sync_enabled")

        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                // Requires the Application to be a NorveTraApplication; otherwise the cast throws.
                val application =
                    extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as NorveTraApplication
                return ServerSyncSettingsViewModel(
                    context = application.applicationContext,
                    syncManager = application.syncManager
                ) as T
            }
        }
    }
}
