/*
 * Implements SongDao over a RoomDatabase through a few private helpers. Stream methods use
 * songsFlow or createFlow and re-query whenever the songs table changes. One-shot reads use
 * querySongs or queryLong as read-only calls, and single-statement writes use execute inside a
 * write transaction. Every song row is turned into a SongEntity by readSongs, helped by the
 * nullable-column extensions at the bottom. Every list stream hides soft-deleted songs with
 * deletedAt IS NULL, while getSongStream and the one-shot reads return them too.
 */
package com.norvetra.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.norvetra.data.local.entities.SongEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Runs the SQL of SongDao's annotations. Each Flow re-runs its query whenever the songs table is
 * invalidated; writes run inside a write transaction.
 */
public class SongDao_Impl(
  __db: RoomDatabase,
) : SongDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSongEntity: EntityInsertAdapter<SongEntity>

  private val __updateAdapterOfSongEntity: EntityDeleteOrUpdateAdapter<SongEntity>
  init {
    this.__db = __db
    // Both adapters are built once per DAO and reused by every insert and update call.
    this.__insertAdapterOfSongEntity = SongInsertAdapter()
    this.__updateAdapterOfSongEntity = SongUpdateAdapter()
  }

  /**
   * Runs as a write transaction (not read-only, in a transaction). How a duplicate id is handled
   * is up to SongInsertAdapter's statement.
   */
  public override suspend fun insert(song: SongEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfSongEntity.insert(_connection, song)
  }

  public override suspend fun update(song: SongEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfSongEntity.handle(_connection, song)
  }

  /**
   * Sorted newest first by createdAt. Soft-deleted songs are left out.
   */
  public override fun getAllSongsStream(): Flow<List<SongEntity>> =
      songsFlow("SELECT * FROM songs WHERE deletedAt IS NULL ORDER BY createdAt DESC")

  /**
   * COLLATE NOCASE sorts "abba" and "ABBA" together. Songs with a NULL artist come first, because
   * SQLite sorts NULL lowest in ascending order.
   */
  public override fun getAllSongsByArtistStream(): Flow<List<SongEntity>> =
      songsFlow("SELECT * FROM songs WHERE deletedAt IS NULL ORDER BY artist COLLATE NOCASE ASC")

  /**
   * The same query string is bound to all four placeholders, so it matches as a substring of
   * title, artist, tags or genre, ignoring ASCII case. For example, "rock" finds a genre of "Punk
   * Rock". Any % or _ typed by the user acts as a LIKE wildcard. An empty query becomes '%%',
   * which matches any non-null value.
   */
  public override fun searchSongsStream(query: String): Flow<List<SongEntity>> =
      songsFlow("SELECT * FROM songs WHERE deletedAt IS NULL AND (title LIKE '%' || ? || '%' COLLATE NOCASE OR artist LIKE '%' || ? || '%' COLLATE NOCASE OR tags LIKE '%' || ? || '%' COLLATE NOCASE OR genre LIKE '%' || ? || '%' COLLATE NOCASE)",
          query, query, query, query)

  /**
   * Exact genre match ignoring case, sorted by title, so "jazz" matches "Jazz" but not "Acid
   * Jazz".
   */
  public override fun getSongsByGenreStream(genre: String): Flow<List<SongEntity>> =
      songsFlow("SELECT * FROM songs WHERE deletedAt IS NULL AND genre = ? COLLATE NOCASE ORDER BY title", genre)

  /**
   * Emits null when no row has the id. Unlike the list streams, it does not filter on deletedAt,
   * so a soft-deleted song is still emitted.
   */
  public override fun getSongStream(songId: String): Flow<SongEntity?> =
      createFlow(__db, false, arrayOf("songs")) { _connection ->
    _connection.prepare("SELECT * FROM songs WHERE id = ?").use { _stmt ->
      _stmt.bindText(1, songId)
      readSongs(_stmt).firstOrNull()
    }
  }

  /**
   * Runs the same SQL as getAllSongsStream, so both emit the same list.
   */
  public override fun getActiveSongsStream(): Flow<List<SongEntity>> =
      songsFlow("SELECT * FROM songs WHERE deletedAt IS NULL ORDER BY createdAt DESC")

  /**
   * Status is compared as stored text, such as SyncStatus.PENDING_UPLOAD.name. Soft-deleted rows
   * are included.
   */
  public override suspend fun getSongsBySyncStatus(status: String): List<SongEntity> =
      querySongs("SELECT * FROM songs WHERE syncStatus = ?", status)

  /**
   * Returns every row, soft-deleted songs included.
   */
  public override suspend fun getAllSongsOnce(): List<SongEntity> = querySongs("SELECT * FROM songs")

  public override suspend fun getSongByIdSync(songId: String): SongEntity? =
      querySongs("SELECT * FROM songs WHERE id = ?", songId).firstOrNull()

  /**
   * Removes the row outright, whereas softDelete only stamps it.
   */
  public override suspend fun deleteById(songId: String): Unit =
      execute("DELETE FROM songs WHERE id = ?") { _stmt -> _stmt.bindText(1, songId) }

  /**
   * Keeps the row but sets deletedAt, which drops it from every list stream here. It is still
   * returned by getSongStream and the one-shot reads.
   */
  public override suspend fun softDelete(
    songId: String,
    deletedAt: Long,
    now: Long,
  ): Unit = execute("UPDATE songs SET deletedAt = ?, updatedAt = ? WHERE id = ?") { _stmt ->
    _stmt.bindLong(1, deletedAt)
    _stmt.bindLong(2, now)
    _stmt.bindText(3, songId)
  }

  /**
   * A null bpm writes SQL NULL, clearing any stored tempo.
   */
  public override suspend fun updateSongBpm(songId: String, bpm: Int?): Unit =
      execute("UPDATE songs SET bpmTempo = ? WHERE id = ?") { _stmt ->
    _stmt.bindLongOrNull(1, bpm?.toLong())
    _stmt.bindText(2, songId)
  }

  /**
   * A null offset writes SQL NULL, clearing the stored transposition.
   */
  public override suspend fun updateTransposition(songId: String, offset: Int?): Unit =
      execute("UPDATE songs SET transpositionOffset = ? WHERE id = ?") { _stmt ->
    _stmt.bindLongOrNull(1, offset?.toLong())
    _stmt.bindText(2, songId)
  }

  /**
   * A null value writes SQL NULL. Any other Float is widened to Double for the real binding.
   */
  public override suspend fun updatePixelsPerBeat(songId: String, value: Float?): Unit =
      execute("UPDATE songs SET pixelsPerBeat = ? WHERE id = ?") { _stmt ->
    if (value == null) _stmt.bindNull(1) else _stmt.bindDouble(1, value.toDouble())
    _stmt.bindText(2, songId)
  }

  /**
   * Writes all four sync columns in one statement. Passing null for the version or for the
   * conflict data stores NULL, which clears a previous value.
   */
  public override suspend fun updateSyncMetadata(
    songId: String,
    syncStatus: String,
    syncLastModified: Long,
    syncServerVersion: Long?,
    conflictData: String?,
  ): Unit = execute("UPDATE songs SET syncStatus = ?, syncLastModified = ?, syncServerVersion = ?, syncConflictData = ? WHERE id = ?") { _stmt ->
    _stmt.bindText(1, syncStatus)
    _stmt.bindLong(2, syncLastModified)
    _stmt.bindLongOrNull(3, syncServerVersion)
    if (conflictData == null) _stmt.bindNull(4) else _stmt.bindText(4, conflictData)
    _stmt.bindText(5, songId)
  }

  public override suspend fun existsByTitleAndArtist(title: String, artist: String?): Boolean =
      performSuspending(__db, true, false) { _connection ->
    _connection.prepare("SELECT EXISTS(SELECT 1 FROM songs WHERE title = ? COLLATE NOCASE AND artist = ? COLLATE NOCASE)").use { _stmt ->
      _stmt.bindText(1, title)
      // A null artist binds NULL, and "artist = NULL" is never true.
      if (artist == null) _stmt.bindNull(2) else _stmt.bindText(2, artist)
      // EXISTS returns 0 or 1, so any nonzero value means a match. If there is no row at all, the
      // result is false.
      _stmt.step() && _stmt.getLong(0) != 0L
    }
  }

  /**
   * Soft-deleted songs still count as existing, since deletedAt is not checked.
   */
  public override suspend fun existsByContentHash(hash: String): Boolean =
      queryLong("SELECT EXISTS(SELECT 1 FROM songs WHERE contentHash = ?)", hash) != 0L

  /**
   * Like the hash check, this also counts soft-deleted songs.
   */
  public override suspend fun existsByFileUri(fileUri: String): Boolean =
      queryLong("SELECT EXISTS(SELECT 1 FROM songs WHERE fileUri = ?)", fileUri) != 0L

  /**
   * Reads the setlist_songs table, not songs. COUNT(*) always returns a row, and the Long result
   * is narrowed to Int.
   */
  public override suspend fun countSetlistsContainingSong(songId: String): Int =
      queryLong("SELECT COUNT(*) FROM setlist_songs WHERE songId = ?", songId).toInt()

  /**
   * Emits null both when the song is missing and when its pixelsPerBeat is NULL, so observers
   * cannot tell the two cases apart.
   */
  public override fun observePixelsPerBeat(songId: String): Flow<Float?> =
      createFlow(__db, false, arrayOf("songs")) { _connection ->
    _connection.prepare("SELECT pixelsPerBeat FROM songs WHERE id = ?").use { _stmt ->
      _stmt.bindText(1, songId)
      if (_stmt.step() && !_stmt.isNull(0)) _stmt.getDouble(0).toFloat() else null
    }
  }

  /**
   * Each vararg is bound as text at index + 1, in order; for example, two args fill placeholders 1
   * and 2. Callers pass one arg per placeholder, as searchSongsStream does with its four.
   */
  private fun songsFlow(_sql: String, vararg _args: String): Flow<List<SongEntity>> =
      createFlow(__db, false, arrayOf("songs")) { _connection ->
    _connection.prepare(_sql).use { _stmt ->
      _args.forEachIndexed { _index, _arg -> _stmt.bindText(_index + 1, _arg) }
      readSongs(_stmt)
    }
  }

  /**
   * Read-only and outside a transaction. It returns one snapshot rather than watching the table.
   */
  private suspend fun querySongs(_sql: String, vararg _args: String): List<SongEntity> =
      performSuspending(__db, true, false) { _connection ->
    _connection.prepare(_sql).use { _stmt ->
      _args.forEachIndexed { _index, _arg -> _stmt.bindText(_index + 1, _arg) }
      readSongs(_stmt)
    }
  }

  /**
   * The first column of the single row an aggregate query yields.
   */
  private suspend fun queryLong(_sql: String, _arg: String): Long =
      performSuspending(__db, true, false) { _connection ->
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, _arg)
      // Aggregate queries always yield a row, so the 0L fallback is only a guard.
      if (_stmt.step()) _stmt.getLong(0) else 0L
    }
  }

  /**
   * _bind fills the placeholders before the single step, which finishes an UPDATE or DELETE. A
   * statement that affects zero rows is not treated as an error.
   */
  private suspend fun execute(_sql: String, _bind: (SQLiteStatement) -> Unit): Unit =
      performSuspending(__db, false, true) { _connection ->
    _connection.prepare(_sql).use { _stmt ->
      _bind(_stmt)
      _stmt.step()
    }
  }

  /**
   * Columns are looked up by name, so SELECT * column order does not matter.
   */
  private fun readSongs(_stmt: SQLiteStatement): List<SongEntity> {
    // All twenty lookups run before the first step, so a missing column throws before any row is
    // read.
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
    val _result: MutableList<SongEntity> = mutableListOf()
    // Columns read with getText or getLong are taken as non-null. Nullable columns go through
    // textOrNull, longOrNull or an isNull check, so SQL NULL becomes Kotlin null.
    while (_stmt.step()) {
      _result.add(SongEntity(
          _stmt.getText(_columnIndexOfId),
          _stmt.getText(_columnIndexOfTitle),
          _stmt.textOrNull(_columnIndexOfArtist),
          _stmt.textOrNull(_columnIndexOfGenre),
          _stmt.textOrNull(_columnIndexOfAlbum),
          _stmt.getText(_columnIndexOfTags),
          _stmt.getText(_columnIndexOfFileUri),
          _stmt.getText(_columnIndexOfFileType),
          _stmt.getLong(_columnIndexOfCreatedAt),
          _stmt.getLong(_columnIndexOfUpdatedAt),
          _stmt.longOrNull(_columnIndexOfBpmTempo)?.toInt(),
          _stmt.longOrNull(_columnIndexOfTranspositionOffset)?.toInt(),
          if (_stmt.isNull(_columnIndexOfPixelsPerBeat)) null else _stmt.getDouble(_columnIndexOfPixelsPerBeat).toFloat(),
          _stmt.textOrNull(_columnIndexOfContentHash),
          _stmt.textOrNull(_columnIndexOfSectionBpmMap),
          _stmt.getText(_columnIndexOfSyncStatus),
          _stmt.getLong(_columnIndexOfSyncLastModified),
          _stmt.longOrNull(_columnIndexOfSyncServerVersion),
          _stmt.textOrNull(_columnIndexOfSyncConflictData),
          _stmt.longOrNull(_columnIndexOfDeletedAt)))
    }
    return _result
  }

  public companion object {
    /**
     * Every column maps to text, integer, real or null directly, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

/**
 * Checks isNull first, so a NULL column becomes null without calling getText.
 */
internal fun SQLiteStatement.textOrNull(index: Int): String? = if (isNull(index)) null else getText(index)

/**
 * Same pattern for integers, so a NULL bpm or deletedAt reads as null rather than as a number.
 */
internal fun SQLiteStatement.longOrNull(index: Int): Long? = if (isNull(index)) null else getLong(index)

/**
 * Lets a nullable Long write SQL NULL in one call. It is used for bpm, transposition and the
 * server version.
 */
internal fun SQLiteStatement.bindLongOrNull(index: Int, value: Long?) {
  if (value == null) bindNull(index) else bindLong(index, value)
}
