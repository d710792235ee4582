/*
 * Wraps SongPartDao and passes each InstrumentRole as its enum name string, which is how the role
 * is stored in SongPartEntity.instrumentRole. Reads return the DAO's Flows unchanged, and writes
 * are suspend calls.
 */
package com.norvetra.data.repository

import com.norvetra.data.local.dao.SongPartDao
import com.norvetra.data.local.entities.SongPartEntity
import com.norvetra.data.model.InstrumentRole
import kotlinx.coroutines.flow.Flow

class SongPartRepository(private val songPartDao: SongPartDao) {

    fun getPartForRole(songId: String, role: InstrumentRole): Flow<SongPartEntity?> =
        songPartDao.getPartForRole(songId, role.name)

    fun getPartsForSong(songId: String): Flow<List<SongPartEntity>> =
        songPartDao.getPartsForSong(songId)

    suspend fun insertPart(songId: String, role: InstrumentRole, fileUri: String) {
        // Builds the entity only from songId, role name and fileUri, so any other fields take the
        // entity's defaults.
        songPartDao.insertPart(SongPartEntity(songId = songId, instrumentRole = role.name, fileUri = fileUri))
    }

    suspend fun deletePart(partId: String) {
        songPartDao.deletePart(partId)
    }

    suspend fun deletePartForRole(songId: String, role: InstrumentRole) {
        songPartDao.deletePartForRole(songId, role.name)
    }
}
