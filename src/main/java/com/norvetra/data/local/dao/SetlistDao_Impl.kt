/*
 * Implements the SetlistDao contract on a Room database by running SQL against the `setlists`,
 * `setlist_songs` and `songs` tables. Writes go through performSuspending in a read-write
 * transaction. They use either the three adapters built in init (insert-or-replace rows, update by
 * id) or inline prepared statements, while one-shot reads run read-only without a transaction.
 * Observable reads are wrapped in createFlow, which reruns the query whenever a listed table
 * changes and emits a freshly mapped result. Every read prepares a statement, binds arguments from
 * index 1, steps through rows, maps columns into entity objects and closes the statement in a
 * finally block or a use block. The setlist-with-songs stream first collects setlist ids and then
 * fills their song lists through a private batched join over the junction table.
 */
package com.norvetra.data.local.dao

import androidx.collection.ArrayMap
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchArrayMap
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.norvetra.data.local.entities.BpmOverrideEntry
import com.norvetra.data.local.entities.SetlistEntity
import com.norvetra.data.local.entities.SetlistSongCrossRef
import com.norvetra.data.local.entities.SetlistWithSongs
import com.norvetra.data.local.entities.SongEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Silences unchecked-cast warnings for the whole class body.
 */
@Suppress("UNCHECKED_CAST")
public class SetlistDao_Impl(
  __db: RoomDatabase,
) : SetlistDao {
  /**
   * Database that every statement runs against. It is handed to performSuspending and createFlow,
   * which take a connection from it and track which tables a query depends on.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter for whole setlist rows, used only by insert; it is built once in init and
   * reused on every call.
   */
  private val __insertAdapterOfSetlistEntity: EntityInsertAdapter<SetlistEntity>

  /**
   * Insert adapter for one setlist-to-song link row, used only by insertSongRef.
   */
  private val __insertAdapterOfSetlistSongCrossRef: EntityInsertAdapter<SetlistSongCrossRef>

  /**
   * Update adapter for whole setlist rows matched by id, used only by update.
   */
  private val __updateAdapterOfSetlistEntity: EntityDeleteOrUpdateAdapter<SetlistEntity>
  /**
   * Each adapter supplies its SQL through createQuery and fills the ? slots through bind. Slot
   * numbers are 1-based and must follow the column order written in that SQL, so a column added to
   * one side needs the same position on the other.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfSetlistEntity = object : EntityInsertAdapter<SetlistEntity>() {
      // OR REPLACE resolves a uniqueness conflict by dropping the existing row and writing this
      // one, so insert also acts as an overwrite of all ten columns rather than failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `setlists` (`id`,`name`,`description`,`createdAt`,`updatedAt`,`syncStatus`,`syncLastModified`,`syncServerVersion`,`syncConflictData`,`deletedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Slots 1 to 10 follow the column list in order. Every nullable field is tested first so
      // that a Kotlin null becomes SQL NULL, while non-null fields are bound directly.
      protected override fun bind(statement: SQLiteStatement, entity: SetlistEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        // description is optional; a null is stored as NULL, never as text, and the readers below
        // map NULL back to null.
        val _tmpDescription: String? = entity.description
        if (_tmpDescription == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpDescription)
        }
        // Both timestamps are non-null Longs and are bound as they are, with no conversion.
        statement.bindLong(4, entity.createdAt)
        statement.bindLong(5, entity.updatedAt)
        statement.bindText(6, entity.syncStatus)
        statement.bindLong(7, entity.syncLastModified)
        val _tmpSyncServerVersion: Long? = entity.syncServerVersion
        if (_tmpSyncServerVersion == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpSyncServerVersion)
        }
        val _tmpSyncConflictData: String? = entity.syncConflictData
        if (_tmpSyncConflictData == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpSyncConflictData)
        }
        // deletedAt stays NULL for setlists that are not soft-deleted; the active-list queries
        // below select rows on exactly that test.
        val _tmpDeletedAt: Long? = entity.deletedAt
        if (_tmpDeletedAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpDeletedAt)
        }
      }
    }
    // Same pattern as the setlist adapter, but for the four-column link table.
    this.__insertAdapterOfSetlistSongCrossRef = object :
        EntityInsertAdapter<SetlistSongCrossRef>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `setlist_songs` (`setlistId`,`songId`,`sortOrder`,`bpmOverride`) VALUES (?,?,?,?)"

      // Slots follow setlistId, songId, sortOrder, bpmOverride. sortOrder is widened from Int to
      // Long because SQLite integers are bound as 64-bit values.
      protected override fun bind(statement: SQLiteStatement, entity: SetlistSongCrossRef) {
        statement.bindText(1, entity.setlistId)
        statement.bindText(2, entity.songId)
        statement.bindLong(3, entity.sortOrder.toLong())
        // A null bpmOverride is stored as NULL, and every reader in this class turns it back into
        // null.
        val _tmpBpmOverride: Int? = entity.bpmOverride
        if (_tmpBpmOverride == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpBpmOverride.toLong())
        }
      }
    }
    this.__updateAdapterOfSetlistEntity = object :
        EntityDeleteOrUpdateAdapter<SetlistEntity>() {
      // The row is found by the id in slot 11, and every column, id included, is rewritten from
      // the entity. OR ABORT stops this statement on a constraint failure. If no row has that id,
      // nothing changes and no error is raised.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `setlists` SET `id` = ?,`name` = ?,`description` = ?,`createdAt` = ?,`updatedAt` = ?,`syncStatus` = ?,`syncLastModified` = ?,`syncServerVersion` = ?,`syncConflictData` = ?,`deletedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SetlistEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        val _tmpDescription: String? = entity.description
        if (_tmpDescription == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpDescription)
        }
        statement.bindLong(4, entity.createdAt)
        statement.bindLong(5, entity.updatedAt)
        statement.bindText(6, entity.syncStatus)
        statement.bindLong(7, entity.syncLastModified)
        val _tmpSyncServerVersion: Long? = entity.syncServerVersion
        if (_tmpSyncServerVersion == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpSyncServerVersion)
        }
        val _tmpSyncConflictData: String? = entity.syncConflictData
        if (_tmpSyncConflictData == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpSyncConflictData)
        }
        val _tmpDeletedAt: Long? = entity.deletedAt
        if (_tmpDeletedAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpDeletedAt)
        }
        // Slot 11 feeds the WHERE clause with the same entity.id that slot 1 writes, so the key is
        // written back unchanged.
        statement.bindText(11, entity.id)
      }
    }
  }

  /**
   * Write transaction (isReadOnly false, inTransaction true). If the new row conflicts with a
   * stored one, the stored row is replaced whole.
   */
  public override suspend fun insert(setlist: SetlistEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfSetlistEntity.insert(_connection, setlist)
  }

  /**
   * Adds one link row in its own write transaction. The sortOrder stored is whatever the caller
   * set; nothing here renumbers or shifts the other links of the setlist.
   */
  public override suspend fun insertSongRef(ref: SetlistSongCrossRef): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSetlistSongCrossRef.insert(_connection, ref)
  }

  /**
   * handle reports how many rows changed, but the count is dropped, so updating an id that does
   * not exist ends silently.
   */
  public override suspend fun update(setlist: SetlistEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfSetlistEntity.handle(_connection, setlist)
  }

  /**
   * Emits every setlist, newest updatedAt first. Soft-deleted rows are included because this query
   * has no deletedAt condition.
   */
  public override fun getAllSetlistsStream(): Flow<List<SetlistEntity>> {
    val _sql: String = "SELECT * FROM setlists ORDER BY updatedAt DESC"
    // inTransaction is false because a single query needs no snapshot. Only `setlists` is
    // observed, so changes to song links alone do not re-emit this list.
    return createFlow(__db, false, arrayOf("setlists")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions are looked up by name because the column order of SELECT * depends on the
        // table. A missing column throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfSyncLastModified: Int = getColumnIndexOrThrow(_stmt, "syncLastModified")
        val _columnIndexOfSyncServerVersion: Int = getColumnIndexOrThrow(_stmt, "syncServerVersion")
        val _columnIndexOfSyncConflictData: Int = getColumnIndexOrThrow(_stmt, "syncConflictData")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<SetlistEntity> = mutableListOf()
        // step moves to the next row and returns false after the last one, so an empty table
        // yields an empty list and never null.
        while (_stmt.step()) {
          val _item: SetlistEntity
          val _tmpId: String
          // Non-null columns such as id and name are read directly, which assumes the table never
          // holds NULL there.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          // Nullable columns are checked with isNull first, because getLong or getText on a NULL
          // cell would not produce a Kotlin null.
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpSyncLastModified: Long
          _tmpSyncLastModified = _stmt.getLong(_columnIndexOfSyncLastModified)
          val _tmpSyncServerVersion: Long?
          if (_stmt.isNull(_columnIndexOfSyncServerVersion)) {
            _tmpSyncServerVersion = null
          } else {
            _tmpSyncServerVersion = _stmt.getLong(_columnIndexOfSyncServerVersion)
          }
          val _tmpSyncConflictData: String?
          if (_stmt.isNull(_columnIndexOfSyncConflictData)) {
            _tmpSyncConflictData = null
          } else {
            _tmpSyncConflictData = _stmt.getText(_columnIndexOfSyncConflictData)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          // Constructor arguments are positional, so they must keep the entity's parameter order:
          // id, name, description, both timestamps, then the four sync fields and deletedAt.
          _item =
              SetlistEntity(_tmpId,_tmpName,_tmpDescription,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncStatus,_tmpSyncLastModified,_tmpSyncServerVersion,_tmpSyncConflictData,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the setlist with this id, or null when there is none. Because all of `setlists` is
   * observed, a change to any other setlist also re-runs the query and emits again.
   */
  public override fun getSetlistStream(setlistId: String): Flow<SetlistEntity?> {
    val _sql: String = "SELECT * FROM setlists WHERE id = ?"
    // The statement is prepared anew on each rerun, so the id is bound every time the flow
    // re-queries.
    return createFlow(__db, false, arrayOf("setlists")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single ? takes the id at index 1.
        _stmt.bindText(_argIndex, setlistId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfSyncLastModified: Int = getColumnIndexOrThrow(_stmt, "syncLastModified")
        val _columnIndexOfSyncServerVersion: Int = getColumnIndexOrThrow(_stmt, "syncServerVersion")
        val _columnIndexOfSyncConflictData: Int = getColumnIndexOrThrow(_stmt, "syncConflictData")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: SetlistEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpSyncLastModified: Long
          _tmpSyncLastModified = _stmt.getLong(_columnIndexOfSyncLastModified)
          val _tmpSyncServerVersion: Long?
          if (_stmt.isNull(_columnIndexOfSyncServerVersion)) {
            _tmpSyncServerVersion = null
          } else {
            _tmpSyncServerVersion = _stmt.getLong(_columnIndexOfSyncServerVersion)
          }
          val _tmpSyncConflictData: String?
          if (_stmt.isNull(_columnIndexOfSyncConflictData)) {
            _tmpSyncConflictData = null
          } else {
            _tmpSyncConflictData = _stmt.getText(_columnIndexOfSyncConflictData)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _result =
              SetlistEntity(_tmpId,_tmpName,_tmpDescription,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncStatus,_tmpSyncLastModified,_tmpSyncServerVersion,_tmpSyncConflictData,_tmpDeletedAt)
        } else {
          // With no matching row the flow emits null instead of throwing.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read with the same SQL and mapping as getSetlistStream; it returns a single value and
   * does not watch for changes.
   */
  public override suspend fun getSetlistById(setlistId: String): SetlistEntity? {
    val _sql: String = "SELECT * FROM setlists WHERE id = ?"
    // isReadOnly is true and inTransaction is false, so the lookup runs on a read connection
    // outside any transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, setlistId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfSyncLastModified: Int = getColumnIndexOrThrow(_stmt, "syncLastModified")
        val _columnIndexOfSyncServerVersion: Int = getColumnIndexOrThrow(_stmt, "syncServerVersion")
        val _columnIndexOfSyncConflictData: Int = getColumnIndexOrThrow(_stmt, "syncConflictData")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: SetlistEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpSyncLastModified: Long
          _tmpSyncLastModified = _stmt.getLong(_columnIndexOfSyncLastModified)
          val _tmpSyncServerVersion: Long?
          if (_stmt.isNull(_columnIndexOfSyncServerVersion)) {
            _tmpSyncServerVersion = null
          } else {
            _tmpSyncServerVersion = _stmt.getLong(_columnIndexOfSyncServerVersion)
          }
          val _tmpSyncConflictData: String?
          if (_stmt.isNull(_columnIndexOfSyncConflictData)) {
            _tmpSyncConflictData = null
          } else {
            _tmpSyncConflictData = _stmt.getText(_columnIndexOfSyncConflictData)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _result =
              SetlistEntity(_tmpId,_tmpName,_tmpDescription,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncStatus,_tmpSyncLastModified,_tmpSyncServerVersion,_tmpSyncConflictData,_tmpDeletedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits setlists whose deletedAt is NULL, newest first, each paired with its linked songs. All
   * three tables are observed, so an edit to a song, a link or a setlist re-emits the whole list.
   */
  public override fun getAllSetlistsWithSongsStream(): Flow<List<SetlistWithSongs>> {
    val _sql: String = "SELECT * FROM setlists WHERE deletedAt IS NULL ORDER BY updatedAt DESC"
    // inTransaction true keeps the setlist query and the song fetch on one snapshot. As a result,
    // the ids gathered in the first pass are the same rows mapped in the second.
    return createFlow(__db, true, arrayOf("setlist_songs", "songs", "setlists")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // These positions serve both passes below, since both step over the same prepared
        // statement.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfSyncLastModified: Int = getColumnIndexOrThrow(_stmt, "syncLastModified")
        val _columnIndexOfSyncServerVersion: Int = getColumnIndexOrThrow(_stmt, "syncServerVersion")
        val _columnIndexOfSyncConflictData: Int = getColumnIndexOrThrow(_stmt, "syncConflictData")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        // Maps each setlist id to the list that will receive its songs; the song fetch fills these
        // lists in place.
        val _collectionSongs: ArrayMap<String, MutableList<SongEntity>> = ArrayMap()
        // The first pass only gathers keys. For example, rows with ids a and b give {a: [], b:
        // []}, and an id seen twice keeps the list created the first time.
        while (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfId)
          if (!_collectionSongs.containsKey(_tmpKey)) {
            _collectionSongs.put(_tmpKey, mutableListOf())
          }
        }
        // reset rewinds the statement so that the second loop walks the same result rows again
        // from the first row.
        _stmt.reset()
        // Fills every list in the map in place. A setlist with no links keeps its empty list
        // rather than being dropped.
        __fetchRelationshipsongsAscomNorvetraDataLocalEntitiesSongEntity(_connection, _collectionSongs)
        val _result: MutableList<SetlistWithSongs> = mutableListOf()
        // The second pass builds one SetlistWithSongs per row, in the same updatedAt order as the
        // query.
        while (_stmt.step()) {
          val _item: SetlistWithSongs
          val _tmpSetlist: SetlistEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpSyncLastModified: Long
          _tmpSyncLastModified = _stmt.getLong(_columnIndexOfSyncLastModified)
          val _tmpSyncServerVersion: Long?
          if (_stmt.isNull(_columnIndexOfSyncServerVersion)) {
            _tmpSyncServerVersion = null
          } else {
            _tmpSyncServerVersion = _stmt.getLong(_columnIndexOfSyncServerVersion)
          }
          val _tmpSyncConflictData: String?
          if (_stmt.isNull(_columnIndexOfSyncConflictData)) {
            _tmpSyncConflictData = null
          } else {
            _tmpSyncConflictData = _stmt.getText(_columnIndexOfSyncConflictData)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpSetlist =
              SetlistEntity(_tmpId,_tmpName,_tmpDescription,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncStatus,_tmpSyncLastModified,_tmpSyncServerVersion,_tmpSyncConflictData,_tmpDeletedAt)
          val _tmpKey_1: String
          // The id is read again from the current row to find that row's list in the map.
          _tmpKey_1 = _stmt.getText(_columnIndexOfId)
          val _tmpSongsCollection: MutableList<SongEntity>
          // getValue cannot miss here, because the first pass put every id of this statement into
          // the map before the fetch.
          _tmpSongsCollection = _collectionSongs.getValue(_tmpKey_1)
          // The result holds the same list object that the fetch filled, not a copy of it.
          _item = SetlistWithSongs(_tmpSetlist,_tmpSongsCollection)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the songs linked to one setlist in ascending sortOrder. The inner join skips links whose
   * song row is absent, and songs with deletedAt set still appear because the query does not test
   * that column.
   */
  public override fun getSongsForSetlistStream(setlistId: String): Flow<List<SongEntity>> {
    val _sql: String = """
        SELECT s.* FROM songs s
        INNER JOIN setlist_songs ss ON s.id = ss.songId
        WHERE ss.setlistId = ?
        ORDER BY ss.sortOrder ASC
    """
    // Both joined tables are observed, so re-ordering links or editing a linked song re-emits the
    // list.
    return createFlow(__db, false, arrayOf("songs", "setlist_songs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, setlistId)
        // s.* yields only song columns, so the names resolve exactly as they would for the songs
        // table alone.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfFileUri: Int = getColumnIndexOrThrow(_stmt, "fileUri")
        val _columnIndexOfFileType: Int = getColumnIndexOrThrow(_stmt, "fileType")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfBpmTempo: Int = getColumnIndexOrThrow(_stmt, "bpmTempo")
        val _columnIndexOfTranspositionOffset: Int = getColumnIndexOrThrow(_stmt, "transpositionOffset")
        val _columnIndexOfPixelsPerBeat: Int = getColumnIndexOrThrow(_stmt, "pixelsPerBeat")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfSectionBpmMap: Int = getColumnIndexOrThrow(_stmt, "sectionBpmMap")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfSyncLastModified: Int = getColumnIndexOrThrow(_stmt, "syncLastModified")
        val _columnIndexOfSyncServerVersion: Int = getColumnIndexOrThrow(_stmt, "syncServerVersion")
        val _columnIndexOfSyncConflictData: Int = getColumnIndexOrThrow(_stmt, "syncConflictData")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        // An unknown setlist id, or one with no links, gives an empty list.
        val _result: MutableList<SongEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SongEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpArtist: String?
          if (_stmt.isNull(_columnIndexOfArtist)) {
            _tmpArtist = null
          } else {
            _tmpArtist = _stmt.getText(_columnIndexOfArtist)
          }
          val _tmpGenre: String?
          if (_stmt.isNull(_columnIndexOfGenre)) {
            _tmpGenre = null
          } else {
            _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          }
          val _tmpAlbum: String?
          if (_stmt.isNull(_columnIndexOfAlbum)) {
            _tmpAlbum = null
          } else {
            _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
          }
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpFileUri: String
          _tmpFileUri = _stmt.getText(_columnIndexOfFileUri)
          val _tmpFileType: String
          _tmpFileType = _stmt.getText(_columnIndexOfFileType)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpBpmTempo: Int?
          if (_stmt.isNull(_columnIndexOfBpmTempo)) {
            _tmpBpmTempo = null
          } else {
            // Integers come back as Long and are narrowed with toInt, which keeps the low 32 bits.
            // Values within Int range, such as 120, are returned unchanged.
            _tmpBpmTempo = _stmt.getLong(_columnIndexOfBpmTempo).toInt()
          }
          val _tmpTranspositionOffset: Int?
          if (_stmt.isNull(_columnIndexOfTranspositionOffset)) {
            _tmpTranspositionOffset = null
          } else {
            _tmpTranspositionOffset = _stmt.getLong(_columnIndexOfTranspositionOffset).toInt()
          }
          val _tmpPixelsPerBeat: Float?
          if (_stmt.isNull(_columnIndexOfPixelsPerBeat)) {
            _tmpPixelsPerBeat = null
          } else {
            // SQLite holds REAL values as doubles; toFloat narrows the value to the nearest Float,
            // so some stored values such as 12.3 come back slightly changed.
            _tmpPixelsPerBeat = _stmt.getDouble(_columnIndexOfPixelsPerBeat).toFloat()
          }
          val _tmpContentHash: String?
          if (_stmt.isNull(_columnIndexOfContentHash)) {
            _tmpContentHash = null
          } else {
            _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          }
          val _tmpSectionBpmMap: String?
          if (_stmt.isNull(_columnIndexOfSectionBpmMap)) {
            _tmpSectionBpmMap = null
          } else {
            _tmpSectionBpmMap = _stmt.getText(_columnIndexOfSectionBpmMap)
          }
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpSyncLastModified: Long
          _tmpSyncLastModified = _stmt.getLong(_columnIndexOfSyncLastModified)
          val _tmpSyncServerVersion: Long?
          if (_stmt.isNull(_columnIndexOfSyncServerVersion)) {
            _tmpSyncServerVersion = null
          } else {
            _tmpSyncServerVersion = _stmt.getLong(_columnIndexOfSyncServerVersion)
          }
          val _tmpSyncConflictData: String?
          if (_stmt.isNull(_columnIndexOfSyncConflictData)) {
            _tmpSyncConflictData = null
          } else {
            _tmpSyncConflictData = _stmt.getText(_columnIndexOfSyncConflictData)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _item =
              SongEntity(_tmpId,_tmpTitle,_tmpArtist,_tmpGenre,_tmpAlbum,_tmpTags,_tmpFileUri,_tmpFileType,_tmpCreatedAt,_tmpUpdatedAt,_tmpBpmTempo,_tmpTranspositionOffset,_tmpPixelsPerBeat,_tmpContentHash,_tmpSectionBpmMap,_tmpSyncStatus,_tmpSyncLastModified,_tmpSyncServerVersion,_tmpSyncConflictData,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns song ids in ascending sortOrder. Links sharing a sortOrder come back in whatever order
   * SQLite yields, and an unknown setlist gives an empty list.
   */
  public override suspend fun getSongIdsOrdered(setlistId: String): List<String> {
    val _sql: String = "SELECT songId FROM setlist_songs WHERE setlistId = ? ORDER BY sortOrder ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, setlistId)
        // Each row contributes one id, so the list has one entry per link.
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Index 0 is the only selected column, so no lookup by name is needed.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the highest sortOrder among the setlist's links, or null. Example: orders 0, 1 and 4
   * give 4, and a setlist with no links gives null.
   */
  public override suspend fun getMaxSortOrder(setlistId: String): Int? {
    val _sql: String = "SELECT MAX(sortOrder) FROM setlist_songs WHERE setlistId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, setlistId)
        val _result: Int?
        if (_stmt.step()) {
          val _tmp: Int?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            // The maximum is narrowed to Int in the same way it was widened when bound.
            _tmp = _stmt.getLong(0).toInt()
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits one (songId, bpmOverride) pair for each link of the setlist, including links whose
   * override is null, in no set order. Any change to `setlist_songs` re-runs the query.
   */
  public override fun getBpmOverridesStream(setlistId: String): Flow<List<BpmOverrideEntry>> {
    val _sql: String = "SELECT songId, bpmOverride FROM setlist_songs WHERE setlistId = ?"
    return createFlow(__db, false, arrayOf("setlist_songs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, setlistId)
        // Fixed indices are valid because the SELECT names exactly these two columns, in this
        // order.
        val _columnIndexOfSongId: Int = 0
        val _columnIndexOfBpmOverride: Int = 1
        // A setlist with no links emits an empty list.
        val _result: MutableList<BpmOverrideEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: BpmOverrideEntry
          val _tmpSongId: String
          _tmpSongId = _stmt.getText(_columnIndexOfSongId)
          val _tmpBpmOverride: Int?
          if (_stmt.isNull(_columnIndexOfBpmOverride)) {
            _tmpBpmOverride = null
          } else {
            _tmpBpmOverride = _stmt.getLong(_columnIndexOfBpmOverride).toInt()
          }
          _item = BpmOverrideEntry(_tmpSongId,_tmpBpmOverride)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of full link rows in ascending sortOrder; positions are looked up by name
   * because the query uses SELECT *.
   */
  public override suspend fun getSongRefsForSetlist(setlistId: String): List<SetlistSongCrossRef> {
    val _sql: String = "SELECT * FROM setlist_songs WHERE setlistId = ? ORDER BY sortOrder ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, setlistId)
        val _columnIndexOfSetlistId: Int = getColumnIndexOrThrow(_stmt, "setlistId")
        val _columnIndexOfSongId: Int = getColumnIndexOrThrow(_stmt, "songId")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfBpmOverride: Int = getColumnIndexOrThrow(_stmt, "bpmOverride")
        val _result: MutableList<SetlistSongCrossRef> = mutableListOf()
        while (_stmt.step()) {
          val _item: SetlistSongCrossRef
          val _tmpSetlistId: String
          _tmpSetlistId = _stmt.getText(_columnIndexOfSetlistId)
          val _tmpSongId: String
          _tmpSongId = _stmt.getText(_columnIndexOfSongId)
          val _tmpSortOrder: Int
          // sortOrder is narrowed from Long back to Int, mirroring the widening done by the insert
          // adapter.
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpBpmOverride: Int?
          if (_stmt.isNull(_columnIndexOfBpmOverride)) {
            _tmpBpmOverride = null
          } else {
            _tmpBpmOverride = _stmt.getLong(_columnIndexOfBpmOverride).toInt()
          }
          _item = SetlistSongCrossRef(_tmpSetlistId,_tmpSongId,_tmpSortOrder,_tmpBpmOverride)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every setlist whose syncStatus equals status exactly, soft-deleted rows included, with
   * no ORDER BY. A status no row carries gives an empty list.
   */
  public override suspend fun getSetlistsBySyncStatus(status: String): List<SetlistEntity> {
    val _sql: String = "SELECT * FROM setlists WHERE syncStatus = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfSyncLastModified: Int = getColumnIndexOrThrow(_stmt, "syncLastModified")
        val _columnIndexOfSyncServerVersion: Int = getColumnIndexOrThrow(_stmt, "syncServerVersion")
        val _columnIndexOfSyncConflictData: Int = getColumnIndexOrThrow(_stmt, "syncConflictData")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<SetlistEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SetlistEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpSyncLastModified: Long
          _tmpSyncLastModified = _stmt.getLong(_columnIndexOfSyncLastModified)
          val _tmpSyncServerVersion: Long?
          if (_stmt.isNull(_columnIndexOfSyncServerVersion)) {
            _tmpSyncServerVersion = null
          } else {
            _tmpSyncServerVersion = _stmt.getLong(_columnIndexOfSyncServerVersion)
          }
          val _tmpSyncConflictData: String?
          if (_stmt.isNull(_columnIndexOfSyncConflictData)) {
            _tmpSyncConflictData = null
          } else {
            _tmpSyncConflictData = _stmt.getText(_columnIndexOfSyncConflictData)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _item =
              SetlistEntity(_tmpId,_tmpName,_tmpDescription,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncStatus,_tmpSyncLastModified,_tmpSyncServerVersion,_tmpSyncConflictData,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same query, mapping and read-only mode as getSetlistById and returns the same result;
   * it is also a suspending call.
   */
  public override suspend fun getSetlistByIdSync(setlistId: String): SetlistEntity? {
    val _sql: String = "SELECT * FROM setlists WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, setlistId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfSyncLastModified: Int = getColumnIndexOrThrow(_stmt, "syncLastModified")
        val _columnIndexOfSyncServerVersion: Int = getColumnIndexOrThrow(_stmt, "syncServerVersion")
        val _columnIndexOfSyncConflictData: Int = getColumnIndexOrThrow(_stmt, "syncConflictData")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: SetlistEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpSyncLastModified: Long
          _tmpSyncLastModified = _stmt.getLong(_columnIndexOfSyncLastModified)
          val _tmpSyncServerVersion: Long?
          if (_stmt.isNull(_columnIndexOfSyncServerVersion)) {
            _tmpSyncServerVersion = null
          } else {
            _tmpSyncServerVersion = _stmt.getLong(_columnIndexOfSyncServerVersion)
          }
          val _tmpSyncConflictData: String?
          if (_stmt.isNull(_columnIndexOfSyncConflictData)) {
            _tmpSyncConflictData = null
          } else {
            _tmpSyncConflictData = _stmt.getText(_columnIndexOfSyncConflictData)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _result =
              SetlistEntity(_tmpId,_tmpName,_tmpDescription,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncStatus,_tmpSyncLastModified,_tmpSyncServerVersion,_tmpSyncConflictData,_tmpDeletedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Like getAllSetlistsStream but leaves out rows with deletedAt set; unlike
   * getAllSetlistsWithSongsStream, it loads no songs and watches only `setlists`.
   */
  public override fun getActiveSetlistsStream(): Flow<List<SetlistEntity>> {
    val _sql: String = "SELECT * FROM setlists WHERE deletedAt IS NULL ORDER BY updatedAt DESC"
    return createFlow(__db, false, arrayOf("setlists")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfSyncLastModified: Int = getColumnIndexOrThrow(_stmt, "syncLastModified")
        val _columnIndexOfSyncServerVersion: Int = getColumnIndexOrThrow(_stmt, "syncServerVersion")
        val _columnIndexOfSyncConflictData: Int = getColumnIndexOrThrow(_stmt, "syncConflictData")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<SetlistEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SetlistEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpSyncLastModified: Long
          _tmpSyncLastModified = _stmt.getLong(_columnIndexOfSyncLastModified)
          val _tmpSyncServerVersion: Long?
          if (_stmt.isNull(_columnIndexOfSyncServerVersion)) {
            _tmpSyncServerVersion = null
          } else {
            _tmpSyncServerVersion = _stmt.getLong(_columnIndexOfSyncServerVersion)
          }
          val _tmpSyncConflictData: String?
          if (_stmt.isNull(_columnIndexOfSyncConflictData)) {
            _tmpSyncConflictData = null
          } else {
            _tmpSyncConflictData = _stmt.getText(_columnIndexOfSyncConflictData)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _item =
              SetlistEntity(_tmpId,_tmpName,_tmpDescription,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncStatus,_tmpSyncLastModified,_tmpSyncServerVersion,_tmpSyncConflictData,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the setlist row itself, unlike softDelete, which keeps the row and marks it.
   */
  public override suspend fun deleteById(setlistId: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM setlists WHERE id = ?"
    // use closes the statement after the single step, even if step throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, setlistId)
      // One step runs the DELETE. A missing id deletes nothing and raises no error.
      _stmt.step()
    }
  }

  /**
   * Deletes the one link matching both ids. The remaining sortOrder values are left as they are,
   * so gaps appear: removing the middle song from orders 0, 1, 2 leaves 0 and 2.
   */
  public override suspend fun deleteSongRef(setlistId: String, songId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM setlist_songs WHERE setlistId = ? AND songId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, setlistId)
      // The index is set before each bind so that each value lands on the ? it belongs to in the
      // SQL text.
      _argIndex = 2
      _stmt.bindText(_argIndex, songId)
      _stmt.step()
    }
  }

  /**
   * Sets sortOrder on one link only and leaves every other link as it is, so two links can end up
   * sharing a value. Sorted reads then return tied links in SQLite's own order.
   */
  public override suspend fun updateSongOrder(
    setlistId: String,
    songId: String,
    newOrder: Int,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE setlist_songs SET sortOrder = ? WHERE setlistId = ? AND songId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Values are bound in the order their ? appear in the SQL: new order first, then setlist,
      // then song.
      _stmt.bindLong(_argIndex, newOrder.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, setlistId)
      _argIndex = 3
      _stmt.bindText(_argIndex, songId)
      _stmt.step()
    }
  }

  /**
   * Passing null clears the override by storing NULL. A setlist and song pair with no link changes
   * no row.
   */
  public override suspend fun updateBpmOverride(
    setlistId: String,
    songId: String,
    bpm: Int?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE setlist_songs SET bpmOverride = ? WHERE setlistId = ? AND songId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // The nullable bpm is tested here just as the insert adapter tests bpmOverride.
      if (bpm == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, bpm.toLong())
      }
      _argIndex = 2
      _stmt.bindText(_argIndex, setlistId)
      _argIndex = 3
      _stmt.bindText(_argIndex, songId)
      _stmt.step()
    }
  }

  /**
   * Overwrites the four sync columns of one setlist and leaves updatedAt, name and deletedAt
   * untouched. An unknown id updates nothing.
   */
  public override suspend fun updateSyncMetadata(
    setlistId: String,
    syncStatus: String,
    lastModified: Long,
    version: Long?,
    conflictData: String?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE setlists SET syncStatus = ?, syncLastModified = ?, syncServerVersion = ?, syncConflictData = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, syncStatus)
      _argIndex = 2
      _stmt.bindLong(_argIndex, lastModified)
      _argIndex = 3
      // A null version clears any stored version rather than keeping it.
      if (version == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, version)
      }
      _argIndex = 4
      // A null conflictData likewise clears any stored conflict text.
      if (conflictData == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, conflictData)
      }
      // The id goes last because the WHERE clause holds the final ?.
      _argIndex = 5
      _stmt.bindText(_argIndex, setlistId)
      _stmt.step()
    }
  }

  /**
   * Marks the setlist deleted instead of removing it. It sets deletedAt, writes the literal
   * 'PENDING_UPLOAD' into syncStatus and stamps syncLastModified with now, while updatedAt stays
   * unchanged. The row then leaves the active and with-songs streams but stays in
   * getAllSetlistsStream and in the lookups by id.
   */
  public override suspend fun softDelete(
    setlistId: String,
    deletedAt: Long,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE setlists SET deletedAt = ?, syncStatus = 'PENDING_UPLOAD', syncLastModified = ? WHERE id = ?"
    // Only three values are bound, because the status is written into the SQL as a literal.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, deletedAt)
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      _argIndex = 3
      _stmt.bindText(_argIndex, setlistId)
      _stmt.step()
    }
  }

  /**
   * Fills the lists in _map, keyed by setlist id, with the songs linked to each id, using one join
   * of the junction and songs tables per batch. Each row is routed back to its list through the
   * setlistId column appended at the end of the select.
   */
  private
      fun __fetchRelationshipsongsAscomNorvetraDataLocalEntitiesSongEntity(_connection: SQLiteConnection,
      _map: ArrayMap<String, MutableList<SongEntity>>) {
    val __mapKeySet: Set<String> = _map.keys
    // An empty key set would leave nothing to bind inside IN, so the method returns at once and
    // the lists stay as they are.
    if (__mapKeySet.isEmpty()) {
      return
    }
    // SQLite limits bound parameters, so large key sets are fetched in chunks.
    if (_map.size > 999) {
      // recursiveFetchArrayMap passes this method smaller sub-maps, each within the size limit, so
      // every recursive call takes the normal path below.
      recursiveFetchArrayMap(_map, true) { _tmpMap ->
        __fetchRelationshipsongsAscomNorvetraDataLocalEntitiesSongEntity(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // Columns are named explicitly so their positions are fixed: the twenty song fields take
    // indices 0 to 19, and the junction's setlistId comes last.
    _stringBuilder.append("SELECT `songs`.`id` AS `id`,`songs`.`title` AS `title`,`songs`.`artist` AS `artist`,`songs`.`genre` AS `genre`,`songs`.`album` AS `album`,`songs`.`tags` AS `tags`,`songs`.`fileUri` AS `fileUri`,`songs`.`fileType` AS `fileType`,`songs`.`createdAt` AS `createdAt`,`songs`.`updatedAt` AS `updatedAt`,`songs`.`bpmTempo` AS `bpmTempo`,`songs`.`transpositionOffset` AS `transpositionOffset`,`songs`.`pixelsPerBeat` AS `pixelsPerBeat`,`songs`.`contentHash` AS `contentHash`,`songs`.`sectionBpmMap` AS `sectionBpmMap`,`songs`.`syncStatus` AS `syncStatus`,`songs`.`syncLastModified` AS `syncLastModified`,`songs`.`syncServerVersion` AS `syncServerVersion`,`songs`.`syncConflictData` AS `syncConflictData`,`songs`.`deletedAt` AS `deletedAt`,_junction.`setlistId` FROM `setlist_songs` AS _junction INNER JOIN `songs` ON (_junction.`songId` = `songs`.`id`) WHERE _junction.`setlistId` IN (")
    val _inputSize: Int = __mapKeySet.size
    // Appends one ? per key, separated by commas, so three keys give IN (?,?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // This statement is prepared on the caller's connection, so it runs inside the same
    // transaction as the setlist query.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    // Keys are bound in key-set order starting at index 1. The order has no effect on the IN test.
    for (_item: String in __mapKeySet) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    // Index 20 is the trailing _junction.setlistId, the value that routes each row to its
    // setlist's list.
    val _itemKeyIndex: Int = 20
    val _columnIndexOfId: Int = 0
    val _columnIndexOfTitle: Int = 1
    val _columnIndexOfArtist: Int = 2
    val _columnIndexOfGenre: Int = 3
    val _columnIndexOfAlbum: Int = 4
    val _columnIndexOfTags: Int = 5
    val _columnIndexOfFileUri: Int = 6
    val _columnIndexOfFileType: Int = 7
    val _columnIndexOfCreatedAt: Int = 8
    val _columnIndexOfUpdatedAt: Int = 9
    val _columnIndexOfBpmTempo: Int = 10
    val _columnIndexOfTranspositionOffset: Int = 11
    val _columnIndexOfPixelsPerBeat: Int = 12
    val _columnIndexOfContentHash: Int = 13
    val _columnIndexOfSectionBpmMap: Int = 14
    val _columnIndexOfSyncStatus: Int = 15
    val _columnIndexOfSyncLastModified: Int = 16
    val _columnIndexOfSyncServerVersion: Int = 17
    val _columnIndexOfSyncConflictData: Int = 18
    val _columnIndexOfDeletedAt: Int = 19
    try {
      // There is no ORDER BY here, so songs are appended in the order SQLite returns the joined
      // rows.
      while (_stmt.step()) {
        val _tmpKey: String
        _tmpKey = _stmt.getText(_itemKeyIndex)
        // Every returned key is one of the bound ids, so this lookup finds a list; the null check
        // just skips a row whose key is absent.
        val _tmpRelation: MutableList<SongEntity>? = _map.get(_tmpKey)
        if (_tmpRelation != null) {
          val _item_1: SongEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpArtist: String?
          if (_stmt.isNull(_columnIndexOfArtist)) {
            _tmpArtist = null
          } else {
            _tmpArtist = _stmt.getText(_columnIndexOfArtist)
          }
          val _tmpGenre: String?
          if (_stmt.isNull(_columnIndexOfGenre)) {
            _tmpGenre = null
          } else {
            _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          }
          val _tmpAlbum: String?
          if (_stmt.isNull(_columnIndexOfAlbum)) {
            _tmpAlbum = null
          } else {
            _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
          }
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpFileUri: String
          _tmpFileUri = _stmt.getText(_columnIndexOfFileUri)
          val _tmpFileType: String
          _tmpFileType = _stmt.getText(_columnIndexOfFileType)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpBpmTempo: Int?
          if (_stmt.isNull(_columnIndexOfBpmTempo)) {
            _tmpBpmTempo = null
          } else {
            _tmpBpmTempo = _stmt.getLong(_columnIndexOfBpmTempo).toInt()
          }
          val _tmpTranspositionOffset: Int?
          if (_stmt.isNull(_columnIndexOfTranspositionOffset)) {
            _tmpTranspositionOffset = null
          } else {
            _tmpTranspositionOffset = _stmt.getLong(_columnIndexOfTranspositionOffset).toInt()
          }
          val _tmpPixelsPerBeat: Float?
          if (_stmt.isNull(_columnIndexOfPixelsPerBeat)) {
            _tmpPixelsPerBeat = null
          } else {
            _tmpPixelsPerBeat = _stmt.getDouble(_columnIndexOfPixelsPerBeat).toFloat()
          }
          val _tmpContentHash: String?
          if (_stmt.isNull(_columnIndexOfContentHash)) {
            _tmpContentHash = null
          } else {
            _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          }
          val _tmpSectionBpmMap: String?
          if (_stmt.isNull(_columnIndexOfSectionBpmMap)) {
            _tmpSectionBpmMap = null
          } else {
            _tmpSectionBpmMap = _stmt.getText(_columnIndexOfSectionBpmMap)
          }
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpSyncLastModified: Long
          _tmpSyncLastModified = _stmt.getLong(_columnIndexOfSyncLastModified)
          val _tmpSyncServerVersion: Long?
          if (_stmt.isNull(_columnIndexOfSyncServerVersion)) {
            _tmpSyncServerVersion = null
          } else {
            _tmpSyncServerVersion = _stmt.getLong(_columnIndexOfSyncServerVersion)
          }
          val _tmpSyncConflictData: String?
          if (_stmt.isNull(_columnIndexOfSyncConflictData)) {
            _tmpSyncConflictData = null
          } else {
            _tmpSyncConflictData = _stmt.getText(_columnIndexOfSyncConflictData)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _item_1 =
              SongEntity(_tmpId,_tmpTitle,_tmpArtist,_tmpGenre,_tmpAlbum,_tmpTags,_tmpFileUri,_tmpFileType,_tmpCreatedAt,_tmpUpdatedAt,_tmpBpmTempo,_tmpTranspositionOffset,_tmpPixelsPerBeat,_tmpContentHash,_tmpSectionBpmMap,_tmpSyncStatus,_tmpSyncLastModified,_tmpSyncServerVersion,_tmpSyncConflictData,_tmpDeletedAt)
          // A song linked to two setlists arrives once per link row and is added to each list as a
          // separate object.
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      // Closes only the statement; the connection stays open for the caller, which still has to
      // step through its own statement.
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Returns no converter classes, since every column in this class binds directly as text,
     * integer or real.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
