/*
 * Room queries for setlists and their ordered song membership. Membership is kept in a
 * cross-reference table whose position column fixes play order and whose bpm_override column holds
 * a per-setlist tempo. Streams return Flows that re-emit after writes to the tables they read,
 * while suspend calls run once. softDelete stamps deleted_at, and of the setlist queries only
 * getActiveSetlistsStream filters those rows out. deleteById removes the row outright.
 */
package com.norvetra.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.norvetra.data.local.entities.BpmOverrideEntry
import com.norvetra.data.local.entities.SetlistEntity
import com.norvetra.data.local.entities.SetlistSongCrossRef
import com.norvetra.data.local.entities.SetlistWithSongs
import com.norvetra.data.local.entities.SongEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SetlistDao {
    @Transaction
    @Query("SELECT * FROM setlists ORDER BY updated_at DESC")
    fun getAllSetlistsWithSongsStream(): Flow<List<SetlistWithSongs>>

    @Query("SELECT * FROM setlists WHERE id = :setlistId")
    fun getSetlistStream(setlistId: String): Flow<SetlistEntity?>

    @Query("SELECT * FROM setlists ORDER BY updated_at DESC")
    fun getAllSetlistsStream(): Flow<List<SetlistEntity>>

    @Query("SELECT * FROM setlists WHERE deleted_at IS NULL ORDER BY updated_at DESC")
    fun getActiveSetlistsStream(): Flow<List<SetlistEntity>>
    
    /**
     * Matches sync_status exactly, and soft-deleted setlists are included.
     */
    @Query("SELECT * FROM setlists WHERE sync_status = :status")
    suspend fun getSetlistsBySyncStatus(status: String): List<SetlistEntity>
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(setlist: SetlistEntity)

    @Update
    suspend fun update(setlist: SetlistEntity)

    @Query("DELETE FROM setlists WHERE id = :setlistId")
    suspend fun deleteById(setlistId: String)

    /**
     * Marks the row deleted but keeps it in the table. Each default is read from the clock
     * separately when the call is made.
     */
    @Query("UPDATE setlists SET deleted_at = :deletedAt, updated_at = :now WHERE id = :setlistId")
    suspend fun softDelete(setlistId: String, deletedAt: Long = System.currentTimeMillis(), now: Long = System.currentTimeMillis())

    /**
     * Ids come back in ascending position order; for example, positions 2, 0 and 5 yield the songs
     * at 0, then 2, then 5.
     */
    @Query("SELECT song_id FROM setlist_song_cross_ref WHERE setlist_id = :setlistId ORDER BY position ASC")
    suspend fun getSongIdsOrdered(setlistId: String): List<String>

    @Query("SELECT * FROM setlists WHERE id = :setlistId")
    suspend fun getSetlistById(setlistId: String): SetlistEntity?

    @Query("SELECT * FROM setlists WHERE id = :setlistId")
    suspend fun getSetlistByIdSync(setlistId: String): SetlistEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSongRef(ref: SetlistSongCrossRef)

    @Query("DELETE FROM setlist_song_cross_ref WHERE setlist_id = :setlistId AND song_id = :songId")
    suspend fun deleteSongRef(setlistId: String, songId: String)

    /**
     * Returns null when the setlist has no cross-reference rows, because MAX over no rows is NULL.
     * Positions 0, 1 and 4 give 4.
     */
    @Query("SELECT MAX(position) FROM setlist_song_cross_ref WHERE setlist_id = :setlistId")
    suspend fun getMaxSortOrder(setlistId: String): Int?

    // Non-deleted songs of the setlist, ordered by their position in the setlist
    @Transaction
    @Query("SELECT * FROM songs WHERE id IN (SELECT song_id FROM setlist_song_cross_ref WHERE setlist_id = :setlistId) AND deletedAt IS NULL ORDER BY (SELECT position FROM setlist_song_cross_ref WHERE setlist_song_cross_ref.song_id = songs.id AND setlist_song_cross_ref.setlist_id = :setlistId)")
    fun getSongsForSetlistStream(setlistId: String): Flow<List<SongEntity>>

    @Query("SELECT * FROM setlist_song_cross_ref WHERE setlist_id = :setlistId")
    suspend fun getSongRefsForSetlist(setlistId: String): List<SetlistSongCrossRef>

    @Query("UPDATE setlist_song_cross_ref SET position = :newOrder WHERE setlist_id = :setlistId AND song_id = :songId")
    suspend fun updateSongOrder(setlistId: String, songId: String, newOrder: Int)

    /**
     * A null bpm clears the override, and the entry then drops out of getBpmOverridesStream, which
     * keeps only non-null overrides.
     */
    @Query("UPDATE setlist_song_cross_ref SET bpm_override = :bpm WHERE setlist_id = :setlistId AND song_id = :songId")
    suspend fun updateBpmOverride(setlistId: String, songId: String, bpm: Int?)

    @Query("SELECT song_id, bpm_override FROM setlist_song_cross_ref WHERE setlist_id = :setlistId AND bpm_override IS NOT NULL")
    fun getBpmOverridesStream(setlistId: String): Flow<List<BpmOverrideEntry>>

    /**
     * Writes all four sync columns together. A null version or conflictData clears the
     * stored value.
     */
    @Query("UPDATE setlists SET sync_status = :syncStatus, sync_last_modified = :lastModified, sync_server_version = :version, sync_conflict_data = :conflictData WHERE id = :setlistId")
    suspend fun updateSyncMetadata(setlistId: String, syncStatus: String, lastModified: Long, version: Long?, conflictData: String?)
}
