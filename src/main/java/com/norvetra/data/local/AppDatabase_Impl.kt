/*
 * Builds the concrete Room database for this app: it supplies the open delegate that creates,
 * drops, opens and checks the five tables, registers those tables with the invalidation tracker,
 * and hands out one DAO per interface. When Room opens the file, it calls createOpenDelegate. A
 * fresh file gets createAllTables. onValidateSchema compares the live schema with the expected one
 * and turns any difference into a failed result. onOpen enables foreign keys before starting the
 * invalidation tracker. Each DAO is built with this database, so it shares the database's
 * connections and tracker. The same five table names appear in the create, drop, clear and tracker
 * lists and must stay in step.
 */
package com.norvetra.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

import com.norvetra.data.local.dao.AnnotationDao
import com.norvetra.data.local.dao.AnnotationDao_Impl
import com.norvetra.data.local.dao.SetlistDao
import com.norvetra.data.local.dao.SetlistDao_Impl
import com.norvetra.data.local.dao.SongDao
import com.norvetra.data.local.dao.SongDao_Impl
import com.norvetra.data.local.dao.SongPartDao
import com.norvetra.data.local.dao.SongPartDao_Impl

import kotlin.reflect.KClass

/**
 * Implements the abstract DAO accessors of AppDatabase through the lazy fields below, and feeds
 * Room the schema, tracker and converter details it asks for.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so the DAO is built once on the first songDao() call,
   * and concurrent first callers receive the same instance; the same holds for the three DAO
   * fields that follow.
   */
  private val _songDao: Lazy<SongDao> = lazy {
    SongDao_Impl(this)
  }

  private val _setlistDao: Lazy<SetlistDao> = lazy {
    SetlistDao_Impl(this)
  }

  private val _annotationDao: Lazy<AnnotationDao> = lazy {
    AnnotationDao_Impl(this)
  }

  private val _songPartDao: Lazy<SongPartDao> = lazy {
    SongPartDao_Impl(this)
  }

  /**
   * The delegate carries schema version 10 and two hash strings. The first hash is the same text
   * that createAllTables writes into room_master_table, and Room compares the stored and expected
   * identity on open. Changing the schema here without changing both places makes them disagree.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(10,
        "d06b53d056f567acc78b0b76763e3e45", "f9497a1ef116a0a95f83a244abecfd67") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The primary key is a TEXT id with no default, so callers supply the ids. Every column's
        // type and NOT NULL flag here must match the expected songs columns in onValidateSchema,
        // or validation fails.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `songs` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `artist` TEXT, `genre` TEXT, `album` TEXT, `tags` TEXT NOT NULL, `fileUri` TEXT NOT NULL, `fileType` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `bpmTempo` INTEGER, `transpositionOffset` INTEGER, `pixelsPerBeat` REAL, `contentHash` TEXT, `sectionBpmMap` TEXT, `syncStatus` TEXT NOT NULL, `syncLastModified` INTEGER NOT NULL, `syncServerVersion` INTEGER, `syncConflictData` TEXT, `deletedAt` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `setlists` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `syncStatus` TEXT NOT NULL, `syncLastModified` INTEGER NOT NULL, `syncServerVersion` INTEGER, `syncConflictData` TEXT, `deletedAt` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `setlist_songs` (`setlistId` TEXT NOT NULL, `songId` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, `bpmOverride` INTEGER, PRIMARY KEY(`setlistId`, `songId`), FOREIGN KEY(`setlistId`) REFERENCES `setlists`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`songId`) REFERENCES `songs`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_setlist_songs_setlistId` ON `setlist_songs` (`setlistId`)")
        // The primary key starts with setlistId, so finding rows by songId alone, including the
        // cascade lookup when a song is deleted, relies on this separate index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_setlist_songs_songId` ON `setlist_songs` (`songId`)")
        // Unlike setlist_songs and song_parts, this table declares no foreign key on song_id, so
        // deleting a song leaves its annotation rows in place. The AUTOINCREMENT id is assigned by
        // SQLite and never reused.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `annotations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `song_id` TEXT NOT NULL, `page_number` INTEGER NOT NULL, `stroke_data` BLOB NOT NULL, `brush_color` INTEGER NOT NULL, `brush_size` REAL NOT NULL, `brush_type` TEXT NOT NULL, `created_at` INTEGER NOT NULL)")
        // Serves lookups by song and page, and by song alone as the leading column of the index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_annotations_song_id_page_number` ON `annotations` (`song_id`, `page_number`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `song_parts` (`id` TEXT NOT NULL, `song_id` TEXT NOT NULL, `instrument_role` TEXT NOT NULL, `file_uri` TEXT NOT NULL, `created_at` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`song_id`) REFERENCES `songs`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_song_parts_song_id` ON `song_parts` (`song_id`)")
        // The unique index allows at most one part per song and instrument_role. A second row with
        // the same pair, for example the same song with the role repeated, violates the
        // constraint.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_song_parts_song_id_instrument_role` ON `song_parts` (`song_id`, `instrument_role`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id keeps a single row in room_master_table, holding the
        // identity hash that matches the first hash given to the delegate.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd06b53d056f567acc78b0b76763e3e45')")
      }

      // Removes the five app tables but leaves room_master_table in place. createAllTables then
      // rebuilds the tables and rewrites the stored hash.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `songs`")
        connection.execSQL("DROP TABLE IF EXISTS `setlists`")
        connection.execSQL("DROP TABLE IF EXISTS `setlist_songs`")
        connection.execSQL("DROP TABLE IF EXISTS `annotations`")
        connection.execSQL("DROP TABLE IF EXISTS `song_parts`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // SQLite keeps foreign key enforcement off by default for each connection, so it is switched
      // on at every open. Without it, the cascades on setlist_songs and song_parts would not run.
      // The tracker is started on the same connection afterwards.
      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration and removes full-text-search sync triggers; this schema declares
      // no FTS tables.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables in a fixed order: songs, setlists, setlist_songs, annotations,
      // song_parts. For each table it builds the expected TableInfo from columns, foreign keys and
      // indices, reads the live one with read(), and compares the two. The first mismatch returns
      // at once, so later tables are not checked.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsSongs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, type, not-null flag, primary key position and default value.
        // Position 0 means the column is not part of the key; the single-column id key has
        // position 1.
        _columnsSongs.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("artist", TableInfo.Column("artist", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("genre", TableInfo.Column("genre", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("album", TableInfo.Column("album", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("fileUri", TableInfo.Column("fileUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("fileType", TableInfo.Column("fileType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("bpmTempo", TableInfo.Column("bpmTempo", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("transpositionOffset", TableInfo.Column("transpositionOffset", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("pixelsPerBeat", TableInfo.Column("pixelsPerBeat", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("contentHash", TableInfo.Column("contentHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("sectionBpmMap", TableInfo.Column("sectionBpmMap", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("syncStatus", TableInfo.Column("syncStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("syncLastModified", TableInfo.Column("syncLastModified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("syncServerVersion", TableInfo.Column("syncServerVersion", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("syncConflictData", TableInfo.Column("syncConflictData", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("deletedAt", TableInfo.Column("deletedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSongs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSongs: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSongs: TableInfo = TableInfo("songs", _columnsSongs, _foreignKeysSongs, _indicesSongs)
        val _existingSongs: TableInfo = read(connection, "songs")
        // A false result carries the table name with the expected and found descriptions; Room
        // then refuses to open the database.
        if (!_infoSongs.equals(_existingSongs)) {
          return ValidationResult(false, """
              |songs(com.norvetra.data.local.entities.SongEntity).
              | Expected:
              |""".trimMargin() + _infoSongs + """
              |
              | Found:
              |""".trimMargin() + _existingSongs)
        }
        val _columnsSetlists: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSetlists.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetlists.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetlists.put("description", TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetlists.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetlists.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetlists.put("syncStatus", TableInfo.Column("syncStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetlists.put("syncLastModified", TableInfo.Column("syncLastModified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetlists.put("syncServerVersion", TableInfo.Column("syncServerVersion", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetlists.put("syncConflictData", TableInfo.Column("syncConflictData", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetlists.put("deletedAt", TableInfo.Column("deletedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSetlists: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSetlists: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSetlists: TableInfo = TableInfo("setlists", _columnsSetlists, _foreignKeysSetlists, _indicesSetlists)
        val _existingSetlists: TableInfo = read(connection, "setlists")
        if (!_infoSetlists.equals(_existingSetlists)) {
          return ValidationResult(false, """
              |setlists(com.norvetra.data.local.entities.SetlistEntity).
              | Expected:
              |""".trimMargin() + _infoSetlists + """
              |
              | Found:
              |""".trimMargin() + _existingSetlists)
        }
        val _columnsSetlistSongs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSetlistSongs.put("setlistId", TableInfo.Column("setlistId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // Positions 1 and 2 follow the order of PRIMARY KEY(setlistId, songId) in the DDL;
        // swapping them would no longer match the live table.
        _columnsSetlistSongs.put("songId", TableInfo.Column("songId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetlistSongs.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetlistSongs.put("bpmOverride", TableInfo.Column("bpmOverride", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSetlistSongs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // ForeignKey arguments are the referenced table, on-delete action, on-update action, the
        // local columns and the referenced columns. Each must match the DDL clause for
        // setlist_songs exactly.
        _foreignKeysSetlistSongs.add(TableInfo.ForeignKey("setlists", "CASCADE", "NO ACTION", listOf("setlistId"), listOf("id")))
        _foreignKeysSetlistSongs.add(TableInfo.ForeignKey("songs", "CASCADE", "NO ACTION", listOf("songId"), listOf("id")))
        val _indicesSetlistSongs: MutableSet<TableInfo.Index> = mutableSetOf()
        // Both indices are non-unique and ascending, matching the two CREATE INDEX statements.
        _indicesSetlistSongs.add(TableInfo.Index("index_setlist_songs_setlistId", false, listOf("setlistId"), listOf("ASC")))
        _indicesSetlistSongs.add(TableInfo.Index("index_setlist_songs_songId", false, listOf("songId"), listOf("ASC")))
        val _infoSetlistSongs: TableInfo = TableInfo("setlist_songs", _columnsSetlistSongs, _foreignKeysSetlistSongs, _indicesSetlistSongs)
        val _existingSetlistSongs: TableInfo = read(connection, "setlist_songs")
        if (!_infoSetlistSongs.equals(_existingSetlistSongs)) {
          return ValidationResult(false, """
              |setlist_songs(com.norvetra.data.local.entities.SetlistSongCrossRef).
              | Expected:
              |""".trimMargin() + _infoSetlistSongs + """
              |
              | Found:
              |""".trimMargin() + _existingSetlistSongs)
        }
        val _columnsAnnotations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAnnotations.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("song_id", TableInfo.Column("song_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("page_number", TableInfo.Column("page_number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("stroke_data", TableInfo.Column("stroke_data", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("brush_color", TableInfo.Column("brush_color", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("brush_size", TableInfo.Column("brush_size", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("brush_type", TableInfo.Column("brush_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The expected foreign key set is empty, matching the annotations DDL; adding a foreign
        // key in one place without the other fails validation.
        val _foreignKeysAnnotations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAnnotations: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAnnotations.add(TableInfo.Index("index_annotations_song_id_page_number", false, listOf("song_id", "page_number"), listOf("ASC", "ASC")))
        val _infoAnnotations: TableInfo = TableInfo("annotations", _columnsAnnotations, _foreignKeysAnnotations, _indicesAnnotations)
        val _existingAnnotations: TableInfo = read(connection, "annotations")
        if (!_infoAnnotations.equals(_existingAnnotations)) {
          return ValidationResult(false, """
              |annotations(com.norvetra.data.local.entities.AnnotationEntity).
              | Expected:
              |""".trimMargin() + _infoAnnotations + """
              |
              | Found:
              |""".trimMargin() + _existingAnnotations)
        }
        val _columnsSongParts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSongParts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongParts.put("song_id", TableInfo.Column("song_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongParts.put("instrument_role", TableInfo.Column("instrument_role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongParts.put("file_uri", TableInfo.Column("file_uri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongParts.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSongParts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysSongParts.add(TableInfo.ForeignKey("songs", "CASCADE", "NO ACTION", listOf("song_id"), listOf("id")))
        val _indicesSongParts: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSongParts.add(TableInfo.Index("index_song_parts_song_id", false, listOf("song_id"), listOf("ASC")))
        // The true flag marks this index as unique and must agree with CREATE UNIQUE INDEX on the
        // same column pair.
        _indicesSongParts.add(TableInfo.Index("index_song_parts_song_id_instrument_role", true, listOf("song_id", "instrument_role"), listOf("ASC", "ASC")))
        val _infoSongParts: TableInfo = TableInfo("song_parts", _columnsSongParts, _foreignKeysSongParts, _indicesSongParts)
        val _existingSongParts: TableInfo = read(connection, "song_parts")
        if (!_infoSongParts.equals(_existingSongParts)) {
          return ValidationResult(false, """
              |song_parts(com.norvetra.data.local.entities.SongPartEntity).
              | Expected:
              |""".trimMargin() + _infoSongParts + """
              |
              | Found:
              |""".trimMargin() + _existingSongParts)
        }
        // Reached only when all five tables matched their expected descriptions.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Both maps are empty because the schema has no shadow (FTS) tables and no views. Writes to the
   * five named tables are reported to observers of queries that read them.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "songs", "setlists", "setlist_songs", "annotations", "song_parts")
  }

  public override fun clearAllTables() {
    // Deletes every row from the five tables and keeps the tables themselves. The true flag tells
    // Room that foreign keys exist among them, since setlist_songs and song_parts refer to songs
    // and setlists.
    super.performClear(true, "songs", "setlists", "setlist_songs", "annotations", "song_parts")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation declares it needs, so Room
   * can match the DAOs with the type converters provided to the database.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(SongDao::class, SongDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SetlistDao::class, SetlistDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AnnotationDao::class, AnnotationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SongPartDao::class, SongPartDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so no auto-migration spec instances have to be supplied.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so any change of schema version is handled only by migrations that Room
   * receives in some other way.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out
      AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the single instance held by its lazy field.
   */
  public override fun songDao(): SongDao = _songDao.value

  public override fun setlistDao(): SetlistDao = _setlistDao.value

  public override fun annotationDao(): AnnotationDao = _annotationDao.value

  public override fun songPartDao(): SongPartDao = _songPartDao.value
}
