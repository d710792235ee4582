/*
 * Room queries over the songs table. Browsing, search and genre streams hide rows whose deletedAt
 * is set, while single-song reads, sync-status lookups and the exists checks see every row.
 * Separate UPDATE statements each change one column, for tempo, transposition or pixels per beat,
 * and updateSyncMetadata writes the four sync columns in one statement.
 */
package com.norvetra.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.norvetra.data.local.entities.SongEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SongDao {
    @Query("SELECT * FROM songs WHERE deletedAt IS NULL ORDER BY createdAt DESC")
    fun getAllSongsStream(): Flow<List<SongEntity>>

    /**
     * Sorts by artist, ignoring case.
     */
    @Query("SELECT * FROM songs WHERE deletedAt IS NULL ORDER BY artist COLLATE NOCASE ASC")
    fun getAllSongsByArtistStream(): Flow<List<SongEntity>>

    /**
     * Case-insensitive substring match on title, artist, tags or genre. Any % or _ in the query
     * acts as a LIKE wildcard. An empty query turns each pattern into '%%', which matches every
     * row where one of those columns is non-null. No ORDER BY is given, so row order is left to
     * SQLite.
     */
    @Query("SELECT * FROM songs WHERE deletedAt IS NULL AND (title LIKE '%' || :query || '%' COLLATE NOCASE OR artist LIKE '%' || :query || '%' COLLATE NOCASE OR tags LIKE '%' || :query || '%' COLLATE NOCASE OR genre LIKE '%' || :query || '%' COLLATE NOCASE)")
    fun searchSongsStream(query: String): Flow<List<SongEntity>>

    /**
     * NOCASE folds only ASCII letters, so 'rock' finds 'Rock'; results are sorted by title.
     */
    @Query("SELECT * FROM songs WHERE deletedAt IS NULL AND genre = :genre COLLATE NOCASE ORDER BY title")
    fun getSongsByGenreStream(genre: String): Flow<List<SongEntity>>

    @Query("SELECT * FROM songs WHERE id = :songId")
    fun getSongStream(songId: String): Flow<SongEntity?>
    
    @Query("SELECT * FROM songs WHERE deletedAt IS NULL ORDER BY createdAt DESC")
    fun getActiveSongsStream(): Flow<List<SongEntity>>
    
    @Query("SELECT * FROM songs WHERE syncStatus = :status")
    suspend fun getSongsBySyncStatus(status: String): List<SongEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(song: SongEntity)

    @Update
    suspend fun update(song: SongEntity)

    @Query("DELETE FROM songs WHERE id = :songId")
    suspend fun deleteById(songId: String)

    /**
     * Keeps the row but hides it from the filtered streams. Each default is read from the clock at
     * call time.
     */
    @Query("UPDATE songs SET deletedAt = :deletedAt, updatedAt = :now WHERE id = :songId")
    suspend fun softDelete(songId: String, deletedAt: Long = System.currentTimeMillis(), now: Long = System.currentTimeMillis())

    @Query("SELECT * FROM songs")
    suspend fun getAllSongsOnce(): List<SongEntity>

    /**
     * A null bpm clears the tempo; updatedAt and the sync columns are left unchanged.
     */
    @Query("UPDATE songs SET bpmTempo = :bpm WHERE id = :songId")
    suspend fun updateSongBpm(songId: String, bpm: Int?)

    @Query("UPDATE songs SET transpositionOffset = :offset WHERE id = :songId")
    suspend fun updateTransposition(songId: String, offset: Int?)

    @Query("SELECT EXISTS(SELECT 1 FROM songs WHERE title = :title COLLATE NOCASE AND artist = :artist COLLATE NOCASE)")
    suspend fun existsByTitleAndArtist(title: String, artist: String?): Boolean

    /**
     * Soft-deleted songs still count here, as they do in the other exists checks.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM songs WHERE contentHash = :hash)")
    suspend fun existsByContentHash(hash: String): Boolean

    @Query("SELECT EXISTS(SELECT 1 FROM songs WHERE fileUri = :fileUri)")
    suspend fun existsByFileUri(fileUri: String): Boolean

    @Query("SELECT COUNT(*) FROM setlist_songs WHERE songId = :songId")
    suspend fun countSetlistsContainingSong(songId: String): Int

    @Query("UPDATE songs SET pixelsPerBeat = :value WHERE id = :songId")
    suspend fun updatePixelsPerBeat(songId: String, value: Float?)

    /**
     * Emits null both when the column is null and when no song has this id.
     */
    @Query("SELECT pixelsPerBeat FROM songs WHERE id = :songId")
    fun observePixelsPerBeat(songId: String): Flow<Float?>

    @Query("SELECT * FROM songs WHERE id = :songId")
    suspend fun getSongByIdSync(songId: String): SongEntity?

    @Query("UPDATE songs SET syncStatus = :syncStatus, syncLastModified = :syncLastModified, syncServerVersion = :syncServerVersion, syncConflictData = :conflictData WHERE id = :songId")
    suspend fun updateSyncMetadata(songId: String, syncStatus: String, syncLastModified: Long, syncServerVersion: Long?, conflictData: String?)

}
