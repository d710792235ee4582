/*
 * Binds a song to an UPDATE OR ABORT that rewrites all twenty columns of the row whose id matches.
 * Indexes 1 to 20 follow the SET list, and index 21 feeds the WHERE clause. Null handling and type
 * widening are the same as in SongInsertAdapter.
 */
package com.norvetra.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import com.norvetra.data.local.entities.SongEntity

public class SongUpdateAdapter : EntityDeleteOrUpdateAdapter<SongEntity>() {
  /**
   * OR ABORT makes a constraint violation undo this statement's changes and fail the call. A song
   * whose id matches no row updates nothing and raises no error.
   */
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `songs` SET `id` = ?,`title` = ?,`artist` = ?,`genre` = ?,`album` = ?,`tags` = ?,`fileUri` = ?,`fileType` = ?,`createdAt` = ?,`updatedAt` = ?,`bpmTempo` = ?,`transpositionOffset` = ?,`pixelsPerBeat` = ?,`contentHash` = ?,`sectionBpmMap` = ?,`syncStatus` = ?,`syncLastModified` = ?,`syncServerVersion` = ?,`syncConflictData` = ?,`deletedAt` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, `entity`: SongEntity) {
    // The id is written back to itself, since index 21 binds the same value for the WHERE match.
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.title)
    val _tmpArtist: String? = entity.artist
    if (_tmpArtist == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpArtist)
    }
    val _tmpGenre: String? = entity.genre
    if (_tmpGenre == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpGenre)
    }
    val _tmpAlbum: String? = entity.album
    if (_tmpAlbum == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpAlbum)
    }
    statement.bindText(6, entity.tags)
    statement.bindText(7, entity.fileUri)
    statement.bindText(8, entity.fileType)
    statement.bindLong(9, entity.createdAt)
    statement.bindLong(10, entity.updatedAt)
    val _tmpBpmTempo: Int? = entity.bpmTempo
    if (_tmpBpmTempo == null) {
      statement.bindNull(11)
    } else {
      statement.bindLong(11, _tmpBpmTempo.toLong())
    }
    val _tmpTranspositionOffset: Int? = entity.transpositionOffset
    if (_tmpTranspositionOffset == null) {
      statement.bindNull(12)
    } else {
      statement.bindLong(12, _tmpTranspositionOffset.toLong())
    }
    val _tmpPixelsPerBeat: Float? = entity.pixelsPerBeat
    if (_tmpPixelsPerBeat == null) {
      statement.bindNull(13)
    } else {
      // A Float of 1.5f binds exactly as 1.5, but 0.1f becomes 0.10000000149011612.
      statement.bindDouble(13, _tmpPixelsPerBeat.toDouble())
    }
    val _tmpContentHash: String? = entity.contentHash
    if (_tmpContentHash == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, _tmpContentHash)
    }
    val _tmpSectionBpmMap: String? = entity.sectionBpmMap
    if (_tmpSectionBpmMap == null) {
      statement.bindNull(15)
    } else {
      statement.bindText(15, _tmpSectionBpmMap)
    }
    // Non-null fields such as syncStatus are bound directly; only nullable fields take the NULL
    // branch.
    statement.bindText(16, entity.syncStatus)
    statement.bindLong(17, entity.syncLastModified)
    val _tmpSyncServerVersion: Long? = entity.syncServerVersion
    if (_tmpSyncServerVersion == null) {
      statement.bindNull(18)
    } else {
      statement.bindLong(18, _tmpSyncServerVersion)
    }
    val _tmpSyncConflictData: String? = entity.syncConflictData
    if (_tmpSyncConflictData == null) {
      statement.bindNull(19)
    } else {
      statement.bindText(19, _tmpSyncConflictData)
    }
    val _tmpDeletedAt: Long? = entity.deletedAt
    if (_tmpDeletedAt == null) {
      statement.bindNull(20)
    } else {
      statement.bindLong(20, _tmpDeletedAt)
    }
    // This bind must stay last and must equal the value bound at index 1, or the WHERE clause
    // would target a different row.
    statement.bindText(21, entity.id)
  }
}
