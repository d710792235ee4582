/*
 * Keeps setlists, their songs and per-song BPM overrides in a local store through the DAO, and
 * exposes them as flows of entities, summaries and full models. Every suspending write runs on
 * Dispatchers.IO. After a write, most methods call markSetlistModified, which sets the row to
 * PENDING_UPLOAD with the current time, clears any conflict data and asks the optional SyncManager
 * to queue a sync. Conflict handling reads setlists whose status is CONFLICT, then either
 * re-queues the local copy or accepts the server version.
 */
package com.norvetra.data.repository

import com.norvetra.data.local.dao.SetlistDao
import com.norvetra.data.local.entities.SetlistEntity
import com.norvetra.data.local.entities.SetlistSongCrossRef
import com.norvetra.data.local.entities.SyncStatus
import com.norvetra.data.local.entities.asExternalModel
import com.norvetra.data.model.Setlist
import com.norvetra.data.model.Song
import com.norvetra.data.sync.SyncManager
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/**
 * When syncManager is null, every write still stores its PENDING_UPLOAD marks, but no sync is ever
 * queued.
 */
class SetlistRepository(
    private val setlistDao: SetlistDao,
    private val syncManager: SyncManager? = null
) {

    val allSetlists: Flow<List<SetlistEntity>> = setlistDao.getActiveSetlistsStream()

    val allSetlistsWithSongs: Flow<List<Pair<String, List<Song>>>> =
        setlistDao.getAllSetlistsWithSongsStream()
            .map { setlistsWithSongs ->
                setlistsWithSongs.map { setlistWithSongs ->
                    setlistWithSongs.setlist.name to setlistWithSongs.songs.map { it.asExternalModel() }
                }
            }

    /**
     * Each summary counts all songs but previews only the first three titles, in the order the DAO
     * returns them. A setlist with 5 songs gives songCount 5 and 3 titles, and an empty one gives
     * 0 and an empty list.
     */
    val allSetlistSummaries: Flow<List<SetlistSummary>> =
        setlistDao.getAllSetlistsWithSongsStream()
            .map { setlistsWithSongs ->
                setlistsWithSongs.map { setlistWithSongs ->
                    SetlistSummary(
                        setlist = setlistWithSongs.setlist,
                        songCount = setlistWithSongs.songs.size,
                        songPreview = setlistWithSongs.songs.take(3).map { it.title }
                    )
                }
            }

    fun getSetlistWithSongs(setlistId: String): Flow<Setlist?> {
        // combine emits again whenever any of the three streams emits, once each has emitted at
        // least once. A missing setlist yields null, and override rows with a null bpmOverride are
        // left out of the map.
        return combine(
            setlistDao.getSetlistStream(setlistId),
            setlistDao.getSongsForSetlistStream(setlistId),
            setlistDao.getBpmOverridesStream(setlistId)
        ) { setlistEntity, songs, bpmOverrides ->
            setlistEntity?.let { entity ->
                val bpmMap = bpmOverrides.mapNotNull { e -> e.bpmOverride?.let { e.songId to it } }.toMap()
                // SyncStatus.valueOf throws if the stored string is not an exact constant name. If
                // a song has two override rows, toMap keeps the last one.
                Setlist(
                    id = entity.id,
                    name = entity.name,
                    description = entity.description,
                    songs = songs.map { it.asExternalModel() },
                    createdAt = entity.createdAt,
                    updatedAt = entity.updatedAt,
                    bpmOverrides = bpmMap,
                    syncStatus = SyncStatus.valueOf(entity.syncStatus),
                    syncLastModified = entity.syncLastModified,
                    syncServerVersion = entity.syncServerVersion,
                    syncConflictData = entity.syncConflictData,
                    deletedAt = entity.deletedAt
                )
            }
        }
    }

    suspend fun createSetlist(name: String, description: String? = null): String {
        return withContext(Dispatchers.IO) {
            val id = UUID.randomUUID().toString()
            val now = System.currentTimeMillis()
            setlistDao.insert(
                SetlistEntity(
                    id = id, 
                    name = name, 
                    description = description, 
                    createdAt = now, 
                    updatedAt = now,
                    syncStatus = "PENDING_UPLOAD",
                    syncLastModified = now
                )
            )
            // Queued only after the insert, so any sync that runs sees the new row.
            syncManager?.enqueueSync()
            id
        }
    }

    suspend fun deleteSetlist(setlistId: String) {
        withContext(Dispatchers.IO) {
            // Soft Delete
            setlistDao.softDelete(setlistId)
            // This does not go through markSetlistModified, so after softDelete the sync fields
            // are left as the DAO method leaves them.
            syncManager?.enqueueSync()
        }
    }

    suspend fun updateSetlistName(setlistId: String, name: String) {
        withContext(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            // An unknown id returns without writing or queuing a sync.
            val setlist = setlistDao.getSetlistByIdSync(setlistId) ?: return@withContext
            // copy keeps every other column. markSetlistModified then reads the row again and
            // overwrites only the sync fields.
            setlistDao.update(setlist.copy(name = name, updatedAt = now))
            markSetlistModified(setlistId)
        }
    }

    suspend fun addSongToSetlist(setlistId: String, songId: String) {
        withContext(Dispatchers.IO) {
            // An empty setlist gives null, so the first song gets sortOrder 0. If the current
            // maximum is 4, the new song gets 5.
            val maxOrder = setlistDao.getMaxSortOrder(setlistId) ?: -1
            setlistDao.insertSongRef(
                SetlistSongCrossRef(
                    setlistId = setlistId,
                    songId = songId,
                    sortOrder = maxOrder + 1
                )
            )
            markSetlistModified(setlistId)
        }
    }

    suspend fun removeSongFromSetlist(setlistId: String, songId: String) {
        withContext(Dispatchers.IO) {
            setlistDao.deleteSongRef(setlistId, songId)
            markSetlistModified(setlistId)
        }
    }

    suspend fun reorderSong(setlistId: String, songId: String, newOrder: Int) {
        withContext(Dispatchers.IO) {
            // Only this song's sortOrder is written. The other songs keep theirs, so newOrder may
            // equal another song's order.
            setlistDao.updateSongOrder(setlistId, songId, newOrder)
            markSetlistModified(setlistId)
        }
    }

    suspend fun swapSongOrder(setlistId: String, fromIndex: Int, toIndex: Int) {
        withContext(Dispatchers.IO) {
            val songIds = setlistDao.getSongIdsOrdered(setlistId).toMutableList()
            // An index outside 0 until size leaves the order and the sync status unchanged. For
            // example, [a, b, c] with fromIndex 3 does nothing.
            if (fromIndex < 0 || fromIndex >= songIds.size || toIndex < 0 || toIndex >= songIds.size) return@withContext
            
            // Every song gets its list position as its new sortOrder: the stored orders can have
            // gaps after a removal, where two positions alone could tie with a third song.
            java.util.Collections.swap(songIds, fromIndex, toIndex)
            // After swapping 0 and 2, [a, b, c] becomes [c, b, a], stored as orders 0, 1, 2. This
            // issues one DAO update per song.
            songIds.forEachIndexed { index, songId -> setlistDao.updateSongOrder(setlistId, songId, index) }
            markSetlistModified(setlistId)
        }
    }

    suspend fun updateBpmOverride(setlistId: String, songId: String, bpm: Int?) {
        withContext(Dispatchers.IO) {
            // A null bpm is passed on to the DAO unchanged.
            setlistDao.updateBpmOverride(setlistId, songId, bpm)
            markSetlistModified(setlistId)
        }
    }

    suspend fun duplicateSetlist(setlistId: String): String {
        return withContext(Dispatchers.IO) {
            // When the source setlist is missing, the result is an empty string and nothing is
            // inserted.
            val originalSetlist = setlistDao.getSetlistById(setlistId) ?: return@withContext ""
            val originalRefs = setlistDao.getSongRefsForSetlist(setlistId)

            val newId = UUID.randomUUID().toString()
            val now = System.currentTimeMillis()

            // The sync fields are not set here, so the copy gets SetlistEntity's defaults. Its
            // name is the original name followed by " (kopie)".
            val newSetlist = SetlistEntity(
                id = newId,
                name = "${originalSetlist.name} (kopie)",
                description = originalSetlist.description,
                createdAt = now,
                updatedAt = now
            )
            setlistDao.insert(newSetlist)

            // Each copied ref keeps its original sortOrder and bpmOverride, so gaps or ties in the
            // order carry over to the copy. Neither this method nor the insert above calls
            // markSetlistModified or enqueueSync.
            originalRefs.forEach { ref ->
                setlistDao.insertSongRef(
                    SetlistSongCrossRef(
                        setlistId = newId,
                        songId = ref.songId,
                        sortOrder = ref.sortOrder,
                        bpmOverride = ref.bpmOverride
                    )
                )
            }
            newId
        }
    }

    // --- Sync Support ---

    fun getSetlistsWithConflicts(): Flow<List<SetlistEntity>> {
        // The filter compares the raw status string, and it reruns on every emission of the
        // active-setlist stream.
        return setlistDao.getActiveSetlistsStream().map { list -> 
            list.filter { it.syncStatus == "CONFLICT" }
        }
    }

    suspend fun resolveConflict(setlistId: String, keepLocal: Boolean) {
        withContext(Dispatchers.IO) {
            val setlist = setlistDao.getSetlistByIdSync(setlistId) ?: return@withContext
            // Both branches keep syncServerVersion and set conflictData to null, so the stored
            // remote conflict copy is dropped either way.
            if (keepLocal) {
                // Keep local: mark as pending upload so the local copy is sent again
                setlistDao.updateSyncMetadata(
                    setlistId = setlistId,
                    syncStatus = "PENDING_UPLOAD",
                    lastModified = System.currentTimeMillis(),
                    version = setlist.syncServerVersion,
                    conflictData = null
                )
                // Only the keep-local branch queues a sync. Accepting the remote version writes
                // metadata only.
                syncManager?.enqueueSync()
            } else {
                // Accept remote: mark as synced at the server version
                setlistDao.updateSyncMetadata(
                    setlistId = setlistId,
                    syncStatus = "SYNCED",
                    lastModified = setlist.syncServerVersion ?: System.currentTimeMillis(),
                    version = setlist.syncServerVersion,
                    conflictData = null
                )
            }
        }
    }

    /**
     * This runs in the caller's context, and every caller is already inside
     * withContext(Dispatchers.IO). A missing row makes it return silently. Otherwise it overwrites
     * any status, CONFLICT included, with PENDING_UPLOAD.
     */
    private suspend fun markSetlistModified(setlistId: String) {
        val setlist = setlistDao.getSetlistByIdSync(setlistId) ?: return
        setlistDao.updateSyncMetadata(
            setlistId = setlistId,
            syncStatus = "PENDING_UPLOAD",
            lastModified = System.currentTimeMillis(),
            version = setlist.syncServerVersion,
            conflictData = null
        )
        syncManager?.enqueueSync()
    }
}
