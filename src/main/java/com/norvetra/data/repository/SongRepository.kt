/*
 * Exposes songs from SongDao to the rest of the app, turning DAO entity streams into Song models
 * with asExternalModel. Every suspend method moves its DAO work onto Dispatchers.IO. Adding,
 * updating, deleting and resolving a conflict toward the local copy call
 * syncManager?.enqueueSync() after the database write, so queued sync sees the new state. When
 * syncManager is null, changes stay local. Duplicate detection comes in two forms: checkDuplicate
 * returns a readable message, and addSong returns a typed AddSongResult. Conflict resolution reads
 * server values stored as JSON in the entity's syncConflictData.
 */
package com.norvetra.data.repository

import com.norvetra.data.local.dao.SongDao
import com.norvetra.data.local.entities.asEntity
import com.norvetra.data.local.entities.asExternalModel
import com.norvetra.data.model.Song
import com.norvetra.data.sync.SyncManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SongRepository(
    private val songDao: SongDao,
    private val syncManager: SyncManager? = null
) {
    // All active songs as a live stream — updates automatically when DB changes
    fun getAllSongs(): Flow<List<Song>> = songDao.getActiveSongsStream()
        .map { entities -> entities.map { it.asExternalModel() } }

    /**
     * Unlike the functions around it, this property builds its Flow once when the repository is
     * constructed, and every collector shares that instance.
     */
    val allSongsByArtist: Flow<List<Song>> = songDao.getAllSongsByArtistStream()
        .map { entities -> entities.map { it.asExternalModel() } }

    /**
     * The query is wrapped in % on both sides, so the DAO pattern matches it anywhere in the
     * field. A query of "love" becomes "%love%".
     */
    fun searchSongs(query: String): Flow<List<Song>> =
        songDao.searchSongsStream("%$query%")
            .map { entities -> entities.map { it.asExternalModel() } }

    fun getSongStream(songId: String): Flow<Song?> =
        songDao.getSongStream(songId).map { it?.asExternalModel() }

    fun getSongsByGenre(genre: String): Flow<List<Song>> =
        songDao.getSongsByGenreStream(genre)
            .map { entities -> entities.map { it.asExternalModel() } }
            
    /**
     * Duplicate check with two layers of detection.
     */
    suspend fun checkDuplicate(contentHash: String?, title: String, artist: String?): String? = withContext(Dispatchers.IO) {
        // A null hash skips straight to the title/artist test. A null result means no duplicate
        // was found. Unlike addSong, this check never looks at the file URI.
        if (contentHash != null && songDao.existsByContentHash(contentHash)) {
            return@withContext "Identical file already in library"
        }
        if (songDao.existsByTitleAndArtist(title, artist)) {
            // For example, title "Intro" with artist "Band" gives "\"Intro\" by Band already in
            // library". A null or blank artist drops the " by" suffix.
            val artistStr = if (artist.isNullOrBlank()) "" else " by $artist"
            return@withContext "\"$title\"$artistStr already in library"
        }
        null
    }

    suspend fun addSong(song: Song): AddSongResult = withContext(Dispatchers.IO) {
        // Layer 1: exact content match
        song.contentHash?.let { hash ->
            if (songDao.existsByContentHash(hash)) return@withContext AddSongResult.Duplicate(DuplicateReason.CONTENT_HASH)
        }
        // Layer 2: same title + artist
        if (songDao.existsByTitleAndArtist(song.title, song.artist))
            // The checks run in a fixed order, so the first match decides the reason reported. A
            // song matching both hash and title reports CONTENT_HASH.
            return@withContext AddSongResult.Duplicate(DuplicateReason.TITLE_ARTIST)
        // Layer 3: same source URI
        if (songDao.existsByFileUri(song.fileUri.toString()))
            return@withContext AddSongResult.Duplicate(DuplicateReason.FILE_URI)

        // The insert is reached only after all three checks pass.
        songDao.insert(song.asEntity())
        syncManager?.enqueueSync()
        return@withContext AddSongResult.Added
    }

    /**
     * Inserts without any duplicate check, for callers that have already chosen to add the song
     * anyway.
     */
    suspend fun addSongForced(song: Song) = withContext(Dispatchers.IO) {
        songDao.insert(song.asEntity())
        syncManager?.enqueueSync()
    }

    suspend fun updateSong(song: Song) = withContext(Dispatchers.IO) {
        // Marking the row PENDING_UPLOAD with the current time flags it for the queued sync to
        // upload.
        songDao.update(song.asEntity().copy(
            syncStatus = "PENDING_UPLOAD",
            syncLastModified = System.currentTimeMillis()
        ))
        syncManager?.enqueueSync()
    }

    /**
     * Counts how many setlists contain [songId].
     */
    suspend fun countSetlistsForSong(songId: String): Int = withContext(Dispatchers.IO) {
        songDao.countSetlistsContainingSong(songId)
    }

    /** Soft deletes the given song from the DB and enqueues a sync task. */
    suspend fun deleteSong(songId: String) = withContext(Dispatchers.IO) {
        // The row is marked deleted rather than removed, so the enqueued sync can still act on it.
        songDao.softDelete(songId)
        syncManager?.enqueueSync()
    }

    /**
     * These three per-song settings change one column only. They neither alter syncStatus nor
     * enqueue a sync.
     */
    suspend fun updateSongBpm(songId: String, bpm: Int?): Unit = withContext(Dispatchers.IO) {
        songDao.updateSongBpm(songId, bpm)
    }
    suspend fun updateTransposition(songId: String, offset: Int?): Unit = withContext(Dispatchers.IO) {
        songDao.updateTransposition(songId, offset)
    }
    suspend fun updatePixelsPerBeat(songId: String, value: Float?): Unit = withContext(Dispatchers.IO) {
        songDao.updatePixelsPerBeat(songId, value)
    }

    fun observePixelsPerBeat(songId: String): Flow<Float?> =
        songDao.observePixelsPerBeat(songId)

    /**
     * Added is a singleton. Duplicate carries the first layer that matched.
     */
    sealed class AddSongResult {
        object Added : AddSongResult()
        data class Duplicate(val reason: DuplicateReason) : AddSongResult()
    }

    enum class DuplicateReason { CONTENT_HASH, TITLE_ARTIST, FILE_URI }

    // ─── Conflict Queries ─────────────────────────────────────────────────────

    /** Returns all songs with syncStatus = "CONFLICT" as a live stream. */
    fun getSongsWithConflicts(): Flow<List<Song>> =
        songDao.getActiveSongsStream()
            .map { songs -> songs.filter { it.syncStatus == "CONFLICT" }.map { it.asExternalModel() } }

    /**
     * Manually resolves a conflict for [songId].
     * @param keepLocal true → push local version back to server; false → apply server's changes locally.
     */
    suspend fun resolveConflict(songId: String, keepLocal: Boolean): Unit = withContext(Dispatchers.IO) {
        // An unknown songId returns silently and changes nothing.
        val song = songDao.getSongByIdSync(songId) ?: return@withContext
        if (keepLocal) {
            // Keeps the stored server version, clears the conflict payload and re-marks the row
            // for upload, so the next sync pushes the local data.
            songDao.updateSyncMetadata(
                songId               = songId,
                syncStatus           = "PENDING_UPLOAD",
                syncLastModified     = System.currentTimeMillis(),
                syncServerVersion    = song.syncServerVersion,
                conflictData         = null
            )
            syncManager?.enqueueSync()
        } else {
            // Apply server data that was stored in syncConflictData JSON
            val serverData = song.syncConflictData?.let { JSONObject(it) }
            // Without stored conflict data, this branch writes nothing and the row keeps its
            // current status.
            if (serverData != null) {
                // Missing JSON keys fall back to local values. A missing serverArtist with a null
                // local artist yields "", which ifEmpty turns back into null. The timestamp falls
                // back from serverLastModified to syncServerVersion, then to now. This path does
                // not enqueue a sync.
                songDao.update(song.copy(
                    title                = serverData.optString("serverTitle", song.title),
                    artist               = serverData.optString("serverArtist", song.artist ?: "").ifEmpty { null },
                    syncStatus           = "SYNCED",
                    syncLastModified     = serverData.optLong("serverLastModified", song.syncServerVersion ?: System.currentTimeMillis()),
                    syncServerVersion    = song.syncServerVersion,
                    syncConflictData     = null
                ))
            }
        }
    }

    /**
     * Marks the local version for upload to the server.
     * Equivalent to resolveConflict(songId, keepLocal = true).
     */
    suspend fun forceUploadSong(songId: String): Unit = withContext(Dispatchers.IO) {
        // Performs the same metadata write as the keepLocal branch of resolveConflict. It runs
        // whatever the current syncStatus is.
        val song = songDao.getSongByIdSync(songId) ?: return@withContext
        songDao.updateSyncMetadata(
            songId              = songId,
            syncStatus          = "PENDING_UPLOAD",
            syncLastModified    = System.currentTimeMillis(),
            syncServerVersion   = song.syncServerVersion,
            conflictData        = null
        )
        syncManager?.enqueueSync()
    }
}
