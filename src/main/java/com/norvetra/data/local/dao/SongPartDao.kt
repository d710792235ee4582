/*
 * Room queries for the instrument parts of a song, each looked up or deleted by song id and
 * instrument_role. Reads are returned as Flows.
 */
package com.norvetra.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.norvetra.data.local.entities.SongPartEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SongPartDao {
    /**
     * REPLACE overwrites any stored part that has the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPart(part: SongPartEntity)

    /**
     * Emits null when the song has no part for this role.
     */
    @Query("SELECT * FROM song_parts WHERE song_id = :songId AND instrument_role = :role")
    fun getPartForRole(songId: String, role: String): Flow<SongPartEntity?>

    @Query("SELECT * FROM song_parts WHERE song_id = :songId")
    fun getPartsForSong(songId: String): Flow<List<SongPartEntity>>

    @Query("DELETE FROM song_parts WHERE id = :partId")
    suspend fun deletePart(partId: String)

    @Query("DELETE FROM song_parts WHERE song_id = :songId AND instrument_role = :role")
    suspend fun deletePartForRole(songId: String, role: String)
}
