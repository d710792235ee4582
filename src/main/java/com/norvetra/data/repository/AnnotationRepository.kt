/*
 * Passes annotation reads through as Flows and runs each write, delete and clear on the IO
 * dispatcher, which keeps the DAO's blocking work off the calling coroutine's thread.
 */
package com.norvetra.data.repository

import com.norvetra.data.local.dao.AnnotationDao
import com.norvetra.data.local.entities.AnnotationEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

class AnnotationRepository(private val annotationDao: AnnotationDao) {

    /**
     * Returns the DAO's Flow unchanged, with no dispatcher switch, so how and where its results
     * are produced is left to the DAO.
     */
    fun getAnnotationsForPage(songId: String, pageNumber: Int): Flow<List<AnnotationEntity>> =
        annotationDao.getAnnotationsForPage(songId, pageNumber)

    /**
     * Returns the Long that the DAO insert yields, unaltered.
     */
    suspend fun saveAnnotation(annotation: AnnotationEntity): Long =
        withContext(Dispatchers.IO) { annotationDao.insertAnnotation(annotation) }

    suspend fun saveAnnotations(annotations: List<AnnotationEntity>): Unit =
        withContext(Dispatchers.IO) { annotationDao.insertAnnotations(annotations) }

    suspend fun deleteAnnotation(annotationId: Long): Unit =
        withContext(Dispatchers.IO) { annotationDao.deleteAnnotation(annotationId) }

    /**
     * Scoped to a single page, whereas clearSongAnnotations below is scoped to the whole song.
     */
    suspend fun clearPageAnnotations(songId: String, pageNumber: Int): Unit =
        withContext(Dispatchers.IO) { annotationDao.clearPageAnnotations(songId, pageNumber) }

    suspend fun clearSongAnnotations(songId: String): Unit =
        withContext(Dispatchers.IO) { annotationDao.clearSongAnnotations(songId) }

    fun getAnnotationCountForSong(songId: String): Flow<Int> =
        annotationDao.getAnnotationCountForSong(songId)
}
