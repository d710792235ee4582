/*
 * Runs a two-way sync of songs and setlists between the local Room database and the server as a
 * WorkManager coroutine job. doWork picks an HTTP client, uploads every row marked PENDING_UPLOAD,
 * then downloads server changes since the last stored timestamp, and finally stores the current
 * time in a DataStore. The upload phase must run before the download phase, because downloads
 * decide on conflicts by each local row's sync status. Per-item errors are logged and skipped,
 * while errors that escape a phase are mapped in doWork to success, retry or failure.
 */
package com.norvetra.data.sync.workers

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import com.norvetra.NorveTraApplication
import com.norvetra.data.local.AppDatabase
import com.norvetra.data.local.dao.SetlistDao
import com.norvetra.data.local.dao.SongDao
import com.norvetra.data.remote.AuthMethod
import com.norvetra.data.remote.NorveTraApiClient
import com.norvetra.data.remote.api.SetlistApi
import com.norvetra.data.remote.api.SongApi
import com.norvetra.data.remote.dto.toDto
import com.norvetra.data.remote.dto.toEntity
import com.norvetra.data.remote.dto.toSongRefs
import com.norvetra.data.sync.SyncConfig
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import kotlinx.coroutines.flow.first
import org.json.JSONObject
import java.io.File
import java.io.IOException

// DataStore extension
private val Context.syncWorkerDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "sync_worker_preferences"
)

/**
 * Kept at top level and given the MutablePreferences from an edit block, so the key is written
 * inside DataStore's transactional edit; the member function of the same name is its only caller.
 */
private suspend fun saveLastSyncTimestamp(preferences: MutablePreferences, timestamp: Long) {
    preferences[LibrarySyncWorker.LAST_SYNC_TIMESTAMP_KEY] = timestamp
}

/**
 * Each run is independent, and all state carried between runs is the last-sync timestamp in the
 * DataStore plus each row's sync status in the database.
 */
class LibrarySyncWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "LibrarySyncWorker"
        /**
         * Shared by the top-level writer and getLastSyncTimestamp, so both address the same stored
         * long.
         */
        internal val LAST_SYNC_TIMESTAMP_KEY = longPreferencesKey("last_sync_timestamp")
    }

    override suspend fun doWork(): Result {
        Log.d(TAG, "Starting sync work")

        // The safe cast yields null if the application is not NorveTraApplication, which leaves
        // authManager null and forces the API-key path.
        val app = applicationContext as? NorveTraApplication
        val authManager = app?.authManager
        val config = SyncConfig.fromDataStore(applicationContext)

        // Check if we should sync: either session auth is active, or manual sync is enabled with API key
        val hasSessionAuth = authManager?.authMethod == AuthMethod.SESSION
        // Session auth alone is enough to sync; without it, the config must be enabled and hold a
        // non-blank key. For example, with no session, enabled = true and apiKey = "  ", the run
        // ends here as a success and nothing is sent.
        if (!hasSessionAuth && (!config.enabled || config.apiKey.isBlank())) {
            Log.d(TAG, "Sync not enabled and no session auth, skipping")
            return Result.success()
        }

        return try {
            val client: HttpClient = if (hasSessionAuth) {
                // hasSessionAuth is true only when the cast to NorveTraApplication succeeded, so
                // app is non-null here.
                app!!.apiClient.client
            } else {
                // Manual sync builds a fresh client from the stored server URL and key on every
                // run.
                NorveTraApiClient.create(config.serverUrl, config.apiKey)
            }
            val songApi = SongApi(client)
            val setlistApi = SetlistApi(client)
            val database = AppDatabase.getDatabase(applicationContext)
            val songDao = database.songDao()
            val setlistDao = database.setlistDao()

            // Phase 1: Upload pending changes
            Log.d(TAG, "Phase 1: Uploading pending changes")
            uploadPendingSongs(songApi, songDao)
            // Each stop check returns before the timestamp is saved, so a stopped run leaves the
            // old timestamp in place and the next run downloads from that point again.
            if (isStopped) return Result.success()
            uploadPendingSetlists(setlistApi, setlistDao)
            if (isStopped) return Result.success()

            // Phase 2: Download server changes
            Log.d(TAG, "Phase 2: Downloading server changes")
            // Read after the uploads finish, so the download asks for changes since the previous
            // completed run, not since this one started.
            val lastSync = getLastSyncTimestamp()
            downloadServerSongs(songApi, songDao, lastSync)
            if (isStopped) return Result.success()
            downloadServerSetlists(setlistApi, setlistDao, lastSync)
            if (isStopped) return Result.success()

            // Update last sync timestamp
            saveLastSyncTimestamp(System.currentTimeMillis())

            Log.d(TAG, "Sync completed successfully")
            Result.success()
        } catch (e: ClientRequestException) {
            // A 401 ends the work with failure and an error message; other 4xx codes that escape a
            // phase, for example from the list calls, count as success but skip the timestamp
            // update.
            when (e.response.status.value) {
                401 -> {
                    Log.e(TAG, "Authentication failed (401) - bad API key", e)
                    Result.failure(errorData("Authentication failed (401) — check API key"))
                }
                else -> {
                    Log.w(TAG, "Client error (${e.response.status.value}) - skipping and continuing", e)
                    Result.success()
                }
            }
        } catch (e: ServerResponseException) {
            // 5xx responses and network IOExceptions ask WorkManager to retry, since both may pass
            // on a later attempt.
            Log.e(TAG, "Server error (${e.response.status.value}) - will retry", e)
            Result.retry()
        } catch (e: IOException) {
            Log.e(TAG, "Network error - will retry", e)
            Result.retry()
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected sync error", e)
            // Falls back to the exception's class name when it carries no message, so the output
            // data never holds a null message.
            Result.failure(errorData("Sync failed: ${e.message ?: e.javaClass.simpleName}"))
        }
    }

    /**
     * Only ClientRequestException is caught per song, so a song that fails with a 4xx keeps
     * PENDING_UPLOAD and is tried again on the next run, while any other error leaves the loop and
     * reaches doWork.
     */
    private suspend fun uploadPendingSongs(songApi: SongApi, songDao: SongDao) {
        val pendingSongs = songDao.getSongsBySyncStatus("PENDING_UPLOAD")
        Log.d(TAG, "Found ${pendingSongs.size} pending songs to upload")

        for (song in pendingSongs) {
            if (isStopped) return

            try {
                // A soft-deleted row is first deleted on the server and only then removed locally;
                // if the server call throws, the local row stays and the delete is tried again
                // later.
                if (song.deletedAt != null) {
                    // Song was deleted locally, delete on server
                    Log.d(TAG, "Deleting song ${song.id} on server")
                    songApi.deleteSong(song.id)
                    songDao.deleteById(song.id)
                } else {
                    Log.d(TAG, "Uploading song ${song.id}: ${song.title}")
                    val fileBytes = try {
                        // A missing file or a content resolver that returns no stream gives null
                        // here too, so those songs also go up as metadata only.
                        readFileBytes(song.fileUri)
                    } catch (e: SecurityException) {
                        Log.w(TAG, "Lost SAF permission for ${song.fileUri}, uploading metadata only", e)
                        null
                    }

                    val dto = song.toDto()
                    // With file bytes the song goes through uploadSong; without them createSong
                    // sends only the DTO.
                    val result = if (fileBytes != null) {
                        songApi.uploadSong(dto, fileBytes)
                    } else {
                        Log.d(TAG, "Uploading song ${song.id} metadata-only (no file)")
                        songApi.createSong(dto)
                    }
                    // Update sync metadata with server version
                    songDao.updateSyncMetadata(
                        songId = song.id,
                        syncStatus = "SYNCED",
                        syncLastModified = result.lastModified,
                        syncServerVersion = result.lastModified,
                        conflictData = null
                    )
                }
            } catch (e: ClientRequestException) {
                // A 409 only adds a log line; the song is skipped like any other 4xx and keeps its
                // pending status.
                if (e.response.status.value == 409) {
                    Log.w(TAG, "Conflict detected for song ${song.id}")
                }
                Log.w(TAG, "Client error uploading song ${song.id}, skipping", e)
                // Continue with next song instead of failing entire sync
            }
        }
    }

    /**
     * Uses the same rules as uploadPendingSongs: deletions go to the server first, and 4xx errors
     * leave the row pending for the next run.
     */
    private suspend fun uploadPendingSetlists(setlistApi: SetlistApi, setlistDao: SetlistDao) {
        val pendingSetlists = setlistDao.getSetlistsBySyncStatus("PENDING_UPLOAD")
        Log.d(TAG, "Found ${pendingSetlists.size} pending setlists to upload")

        for (setlist in pendingSetlists) {
            if (isStopped) return

            try {
                if (setlist.deletedAt != null) {
                    Log.d(TAG, "Deleting setlist ${setlist.id} on server")
                    setlistApi.deleteSetlist(setlist.id)
                    setlistDao.deleteById(setlist.id)
                } else {
                    Log.d(TAG, "Uploading setlist ${setlist.id}: ${setlist.name}")
                    // The setlist's song references are loaded here and sent inside the DTO, so
                    // the server receives the order and membership along with the metadata.
                    val songRefs = setlistDao.getSongRefsForSetlist(setlist.id)
                    val dto = setlist.toDto(songRefs)
                    val result = setlistApi.uploadSetlist(dto)
                    // Update sync metadata with server version
                    setlistDao.updateSyncMetadata(
                        setlistId = setlist.id,
                        syncStatus = "SYNCED",
                        lastModified = result.lastModified,
                        version = result.lastModified,
                        conflictData = null
                    )
                }
            } catch (e: ClientRequestException) {
                if (e.response.status.value == 409) {
                    Log.w(TAG, "Conflict detected for setlist ${setlist.id}")
                }
                Log.w(TAG, "Client error uploading setlist ${setlist.id}, skipping", e)
                // Continue with next setlist
            }
        }
    }

    /**
     * A stored timestamp of 0 becomes null at the takeIf, so the first run sends no since value.
     * Errors from getAllSongs itself go to doWork, while errors for a single song are caught below
     * and skip only that song.
     */
    private suspend fun downloadServerSongs(songApi: SongApi, songDao: SongDao, since: Long) {
        val serverSongs = songApi.getAllSongs(since.takeIf { it > 0 })
        Log.d(TAG, "Downloaded ${serverSongs.size} songs from server")

        for (serverSong in serverSongs) {
            if (isStopped) return

            try {
                val localSong = songDao.getSongByIdSync(serverSong.id)

                // A server deletion only soft-deletes a local row that is not yet deleted; an
                // unknown song that is deleted on the server is never inserted.
                if (serverSong.deletedAt != null) {
                    // Server has deleted this song
                    if (localSong != null && localSong.deletedAt == null) {
                        Log.d(TAG, "Soft-deleting local song ${serverSong.id}")
                        songDao.softDelete(serverSong.id)
                    }
                } else {
                    if (localSong == null) {
                        // New song from server
                        Log.d(TAG, "Inserting new song from server: ${serverSong.id}")
                        // The file is downloaded before the row is inserted, so a failed download
                        // throws into the per-song catch and no row without its file is created.
                        val fileUri = if (serverSong.hasFile) {
                            downloadSongFile(songApi, serverSong.id, serverSong.fileName)
                        } else {
                            // Metadata-only song — no file to download
                            "content://local/no-file"
                        }
                        songDao.insert(serverSong.toEntity(fileUri))
                    } else {
                        // Song exists locally - act on its sync status
                        when (localSong.syncStatus) {
                            "SYNCED" -> {
                                // No local changes, safe to update
                                Log.d(TAG, "Updating synced song from server: ${serverSong.id}")
                                // The file is fetched again only when the server copy is newer
                                // than the version last seen. For example, server lastModified
                                // 5000 against syncServerVersion 4000 downloads it, while 4000
                                // against 4000 keeps the local URI; a null version counts as 0.
                                val fileUri = if (serverSong.hasFile &&
                                    serverSong.lastModified > (localSong.syncServerVersion ?: 0L)
                                ) {
                                    downloadSongFile(songApi, serverSong.id, serverSong.fileName)
                                } else {
                                    localSong.fileUri
                                }
                                // The whole row is replaced from the server entity, so local
                                // fields of a SYNCED song are overwritten by server values.
                                songDao.update(serverSong.toEntity(fileUri))
                            }
                            "PENDING_UPLOAD" -> {
                                // Conflict condition: both local and server have changes
                                Log.w(TAG, "Conflict detected for song ${serverSong.id}")
                                // A null artist is stored as an empty string, so the JSON always
                                // holds all three keys.
                                val conflictData = JSONObject().apply {
                                    put("serverTitle", serverSong.title)
                                    put("serverArtist", serverSong.artist ?: "")
                                    put("serverLastModified", serverSong.lastModified)
                                }.toString()

                                // Keeps the local syncLastModified but records the server's
                                // lastModified as the version, and marks the row CONFLICT. Rows in
                                // that state, or in any status other than SYNCED and
                                // PENDING_UPLOAD, are left unchanged by this loop and are not
                                // picked up by the upload phase.
                                songDao.updateSyncMetadata(
                                    songId = serverSong.id,
                                    syncStatus = "CONFLICT",
                                    syncLastModified = localSong.syncLastModified,
                                    syncServerVersion = serverSong.lastModified,
                                    conflictData = conflictData
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Error processing server song ${serverSong.id}, skipping", e)
                // Continue to next song
            }
        }
    }

    /**
     * Follows downloadServerSongs branch by branch, with song references taking the place of the
     * file download.
     */
    private suspend fun downloadServerSetlists(setlistApi: SetlistApi, setlistDao: SetlistDao, since: Long) {
        val serverSetlists = setlistApi.getAllSetlists(since.takeIf { it > 0 })
        Log.d(TAG, "Downloaded ${serverSetlists.size} setlists from server")

        for (serverSetlist in serverSetlists) {
            if (isStopped) return

            try {
                val localSetlist = setlistDao.getSetlistByIdSync(serverSetlist.id)

                if (serverSetlist.deletedAt != null) {
                    // Server has deleted this setlist
                    if (localSetlist != null && localSetlist.deletedAt == null) {
                        Log.d(TAG, "Soft-deleting local setlist ${serverSetlist.id}")
                        setlistDao.softDelete(serverSetlist.id)
                    }
                } else {
                    if (localSetlist == null) {
                        // New setlist from server
                        Log.d(TAG, "Inserting new setlist from server: ${serverSetlist.id}")
                        // The setlist row is inserted before its song references, so each
                        // reference is written for a setlist that already exists locally.
                        setlistDao.insert(serverSetlist.toEntity())
                        serverSetlist.toSongRefs().forEach { songRef ->
                            setlistDao.insertSongRef(songRef)
                        }
                    } else {
                        // Setlist exists locally - act on its sync status
                        when (localSetlist.syncStatus) {
                            "SYNCED" -> {
                                // No local changes, safe to update
                                Log.d(TAG, "Updating synced setlist from server: ${serverSetlist.id}")
                                // After the row update, every old reference is deleted one by one
                                // and the server's list is inserted, so the local order and
                                // membership end up equal to the server's.
                                setlistDao.update(serverSetlist.toEntity())
                                // Delete existing song refs and insert new ones
                                setlistDao.getSongRefsForSetlist(serverSetlist.id).forEach { ref ->
                                    setlistDao.deleteSongRef(serverSetlist.id, ref.songId)
                                }
                                serverSetlist.toSongRefs().forEach { songRef ->
                                    setlistDao.insertSongRef(songRef)
                                }
                            }
                            "PENDING_UPLOAD" -> {
                                // Conflict condition: both local and server have changes
                                Log.w(TAG, "Conflict detected for setlist ${serverSetlist.id}")
                                // A null description is stored as an empty string, and the local
                                // setlist data stays as it was until the conflict is resolved
                                // elsewhere.
                                val conflictData = JSONObject().apply {
                                    put("serverName", serverSetlist.name)
                                    put("serverDescription", serverSetlist.description ?: "")
                                    put("serverLastModified", serverSetlist.lastModified)
                                }.toString()

                                setlistDao.updateSyncMetadata(
                                    setlistId = serverSetlist.id,
                                    syncStatus = "CONFLICT",
                                    lastModified = localSetlist.syncLastModified,
                                    version = serverSetlist.lastModified,
                                    conflictData = conflictData
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Error processing server setlist ${serverSetlist.id}, skipping", e)
                // Continue to next setlist
            }
        }
    }

    /**
     * The whole file is held in memory as a byte array before it is written.
     */
    private suspend fun downloadSongFile(songApi: SongApi, songId: String, fileName: String): String {
        val fileBytes = songApi.downloadFile(songId)
        // The text after the last dot is used as the extension, with a fallback when there is no
        // dot. For example, "live.v2.pdf" gives "pdf" and "chart" gives "pdf"; the check against
        // "gfr" is case-sensitive, so "x.GFR" lands in songs.
        val extension = fileName.substringAfterLast('.', "pdf")
        // GFR songs go to filesDir/gfr, where GfrRepository keeps them for the Studio; the rest to
        // filesDir/songs.
        val songsDir = File(applicationContext.filesDir, if (extension == "gfr") "gfr" else "songs")
        // The name is songId plus the extension of the server's file name (".pdf" when it has
        // none), so downloading the same song again overwrites the earlier file.
        val file = File(songsDir, "$songId.$extension")
        val songsDirPath = songsDir.canonicalPath + File.separator
        // canonicalPath resolves ".." and symlinks, so an id that would place the file outside
        // that directory is rejected before anything is written. The trailing separator stops a
        // sibling directory such as "songs2" from passing the prefix test.
        if (!file.canonicalPath.startsWith(songsDirPath)) {
            throw IOException("Song file path for id $songId is outside the songs directory")
        }
        // Creates the target directory on the first download into it.
        file.parentFile?.mkdirs()
        file.writeBytes(fileBytes)
        return Uri.fromFile(file).toString()
    }

    /**
     * Returns null instead of throwing when the stream or the file is missing; SecurityException
     * from a revoked grant still propagates to the caller.
     */
    private fun readFileBytes(fileUri: String): ByteArray? {
        return if (fileUri.startsWith("content://")) {
            val uri = Uri.parse(fileUri)
            applicationContext.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } else {
            val file = if (fileUri.startsWith("file://")) File(Uri.parse(fileUri).path!!) else File(fileUri)
            if (file.exists()) file.readBytes() else null
        }
    }

    private suspend fun getLastSyncTimestamp(): Long {
        // Reads a single snapshot of the preferences; a missing key gives 0, which the download
        // calls treat as no since value.
        val prefs = applicationContext.syncWorkerDataStore.data.first()
        return prefs[LAST_SYNC_TIMESTAMP_KEY] ?: 0L
    }

    /**
     * The saved time is the device clock at the end of the run, not a time given by the server.
     */
    private suspend fun saveLastSyncTimestamp(timestamp: Long) {
        applicationContext.syncWorkerDataStore.edit { prefs ->
            saveLastSyncTimestamp(prefs, timestamp)
        }
    }

    /**
     * Packs the message under the "error_message" key, so anyone watching the work's output can
     * read the failure reason.
     */
    private fun errorData(message: String) = Data.Builder()
        .putString("error_message", message)
        .build()
}
