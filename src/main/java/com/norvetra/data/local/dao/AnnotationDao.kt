/*
 * Room data access for per-page annotations keyed by song id and page number. A page's annotations
 * arrive as a Flow, and both single and batch inserts replace any row that has the same key.
 */
package com.norvetra.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.norvetra.data.local.entities.AnnotationEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface AnnotationDao {
    @Query("SELECT * FROM annotations WHERE song_id = :songId AND page_number = :pageNumber")
    fun getAnnotationsForPage(songId: String, pageNumber: Int): Flow<List<AnnotationEntity>>

    /**
     * Returns the SQLite row id of the stored row. On a key clash, REPLACE removes the old row
     * first, so a duplicate key does not make the call fail.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAnnotation(annotation: AnnotationEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAnnotations(annotations: List<AnnotationEntity>)

    @Query("DELETE FROM annotations WHERE id = :annotationId")
    suspend fun deleteAnnotation(annotationId: Long)

    @Query("DELETE FROM annotations WHERE song_id = :songId AND page_number = :pageNumber")
    suspend fun clearPageAnnotations(songId: String, pageNumber: Int)

    @Query("DELETE FROM annotations WHERE song_id = :songId")
    suspend fun clearSongAnnotations(songId: String)

    /**
     * Counts the song's annotations across all pages, and re-emits after writes to the annotations
     * table.
     */
    @Query("SELECT COUNT(*) FROM annotations WHERE song_id = :songId")
    fun getAnnotationCountForSong(songId: String): Flow<Int>
}
