/*
 * Binds a song part to an INSERT OR REPLACE over the five song_parts columns, in column-list order
 * starting at index 1.
 */
package com.norvetra.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import com.norvetra.data.local.entities.SongPartEntity

public class SongPartInsertAdapter : EntityInsertAdapter<SongPartEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `song_parts` (`id`,`song_id`,`instrument_role`,`file_uri`,`created_at`) VALUES (?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, `entity`: SongPartEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.songId)
    statement.bindText(3, entity.instrumentRole)
    statement.bindText(4, entity.fileUri)
    // created_at is stored as a raw Long, with no conversion applied.
    statement.bindLong(5, entity.createdAt)
  }
}
