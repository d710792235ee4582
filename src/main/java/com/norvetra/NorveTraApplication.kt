/*
 * Holds the app-wide singletons (database, auth, API client, sync manager and the repositories),
 * each built lazily on first access, with several sharing the same database, syncManager or
 * apiClient instance. On startup it first renames legacy database files, then reads the sync
 * settings and, only when sync is enabled, schedules periodic sync.
 */
package com.norvetra

import android.app.Application
import com.norvetra.ble.repository.PedalRepository
import com.norvetra.data.local.AppDatabase
import com.norvetra.data.remote.AuthManager
import com.norvetra.data.remote.BandRepository
import com.norvetra.data.remote.NorveTraApiClient
import com.norvetra.data.remote.api.BandApi
import com.norvetra.data.repository.AnnotationRepository
import com.norvetra.data.repository.GfrRepository
import com.norvetra.data.repository.PerformanceStateRepository
import com.norvetra.data.repository.RoleRepository
import com.norvetra.data.repository.SetlistRepository
import com.norvetra.data.repository.SongPartRepository
import com.norvetra.data.repository.SongRepository
import com.norvetra.data.sync.SyncConfig
import com.norvetra.data.sync.SyncManager
import com.norvetra.sync.repository.SyncRepository
import com.norvetra.ui.theme.DisplayPreferencesManager
import java.io.File
import kotlinx.coroutines.runBlocking

class NorveTraApplication : Application() {
    /**
     * Lazy, so the database is not opened until something first reads this property, which lets
     * the file rename in onCreate happen before it is opened.
     */
    val database: AppDatabase by lazy { AppDatabase.getDatabase(this) }
    val authManager: AuthManager by lazy { AuthManager(this) }
    val apiClient: NorveTraApiClient by lazy { NorveTraApiClient(authManager) }
    val syncManager: SyncManager by lazy { SyncManager(this) }
    val bandRepository: BandRepository by lazy {
        BandRepository(BandApi(apiClient), authManager, apiClient, syncManager)
    }
    val songRepository: SongRepository by lazy { SongRepository(database.songDao(), syncManager) }
    val setlistRepository: SetlistRepository by lazy { SetlistRepository(database.setlistDao(), syncManager) }
    val annotationRepository: AnnotationRepository by lazy { AnnotationRepository(database.annotationDao()) }
    val displayPreferencesManager: DisplayPreferencesManager by lazy { DisplayPreferencesManager(this) }
    val pedalRepository: PedalRepository by lazy { PedalRepository(this) }
    val syncRepository: SyncRepository by lazy { SyncRepository(this) }
    val roleRepository: RoleRepository by lazy { RoleRepository(this) }
    val songPartRepository: SongPartRepository by lazy { SongPartRepository(database.songPartDao()) }
    val performanceStateRepository: PerformanceStateRepository by lazy { PerformanceStateRepository(this) }
    val gfrRepository: GfrRepository by lazy {
        GfrRepository(File(filesDir, "gfr"), contentResolver)
    }

    override fun onCreate() {
        // Runs before super.onCreate and before any code in this class reads database, so the
        // renamed files are in place before the database is first opened.
        migrateDbNameIfNeeded()
        super.onCreate()

        // Schedule periodic sync if configured
        runBlocking {
            val config = SyncConfig.fromDataStore(this@NorveTraApplication)
            if (config.enabled) {
                syncManager.schedulePeriodicSync()
            }
        }
    }

    private fun migrateDbNameIfNeeded() {
        // The old name is used only to locate the databases directory; if it has no parent,
        // migration is skipped.
        val dbDir = getDatabasePath("bandxr_database").parentFile ?: return
        migrateDbFiles(dbDir)
    }
}
