/*
 * Implements SongPartDao over a RoomDatabase. Writes run through performSuspending inside a write
 * transaction, and reads run through createFlow, which re-runs the query whenever song_parts
 * changes. Each query prepares its SQL on the connection it is given, binds arguments from index
 * 1, reads columns by name, and closes the statement in a finally block. Inserts go through a
 * SongPartInsertAdapter created once in init.
 */
package com.norvetra.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.norvetra.data.local.entities.SongPartEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(
  "CAST_NEVER_SUCCEEDS",
  "UNCHECKED_CAST",
)
class SongPartDao_Impl(
  __db: RoomDatabase,
) : SongPartDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSongPartEntity: EntityInsertAdapter<SongPartEntity>
  /**
   * Both fields are set once here and never reassigned, so one adapter serves every insertPart
   * call.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfSongPartEntity = SongPartInsertAdapter()
  }

  /**
   * The flags request a writable connection (isReadOnly false) and a transaction (inTransaction
   * true), so the insert commits or rolls back as one unit.
   */
  public override suspend fun insertPart(part: SongPartEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfSongPartEntity.insert(_connection, part)
  }

  public override fun getPartForRole(songId: String, role: String): Flow<SongPartEntity?> {
    val _sql: String = "SELECT * FROM song_parts WHERE song_id = ? AND instrument_role = ?"
    // inTransaction is false and only song_parts is watched, so writes to other tables never
    // re-trigger this Flow.
    return createFlow(__db, false, arrayOf("song_parts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, songId)
        _argIndex = 2
        _stmt.bindText(_argIndex, role)
        // Column indexes are looked up by name on each run; a column missing from the result
        // throws instead of reading the wrong slot.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSongId: Int = getColumnIndexOrThrow(_stmt, "song_id")
        val _columnIndexOfInstrumentRole: Int = getColumnIndexOrThrow(_stmt, "instrument_role")
        val _columnIndexOfFileUri: Int = getColumnIndexOrThrow(_stmt, "file_uri")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: SongPartEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSongId: String
          _tmpSongId = _stmt.getText(_columnIndexOfSongId)
          val _tmpInstrumentRole: String
          _tmpInstrumentRole = _stmt.getText(_columnIndexOfInstrumentRole)
          val _tmpFileUri: String
          _tmpFileUri = _stmt.getText(_columnIndexOfFileUri)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // Constructor arguments are positional, so their order must follow SongPartEntity's
          // parameter order.
          _result = SongPartEntity(_tmpId,_tmpSongId,_tmpInstrumentRole,_tmpFileUri,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getPartsForSong(songId: String): Flow<List<SongPartEntity>> {
    val _sql: String = "SELECT * FROM song_parts WHERE song_id = ?"
    return createFlow(__db, false, arrayOf("song_parts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, songId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSongId: Int = getColumnIndexOrThrow(_stmt, "song_id")
        val _columnIndexOfInstrumentRole: Int = getColumnIndexOrThrow(_stmt, "instrument_role")
        val _columnIndexOfFileUri: Int = getColumnIndexOrThrow(_stmt, "file_uri")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        // An empty result gives an empty list, never null.
        val _result: MutableList<SongPartEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SongPartEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSongId: String
          _tmpSongId = _stmt.getText(_columnIndexOfSongId)
          val _tmpInstrumentRole: String
          _tmpInstrumentRole = _stmt.getText(_columnIndexOfInstrumentRole)
          val _tmpFileUri: String
          _tmpFileUri = _stmt.getText(_columnIndexOfFileUri)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = SongPartEntity(_tmpId,_tmpSongId,_tmpInstrumentRole,_tmpFileUri,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deletePart(partId: String) {
    val _sql: String = "DELETE FROM song_parts WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, partId)
        // A single step runs the delete. The number of rows removed is not reported, and a missing
        // id is not an error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deletePartForRole(songId: String, role: String) {
    val _sql: String = "DELETE FROM song_parts WHERE song_id = ? AND instrument_role = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, songId)
        _argIndex = 2
        _stmt.bindText(_argIndex, role)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed, since every column maps to text or a long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
