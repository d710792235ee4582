/*
 * Implements AnnotationDao over a RoomDatabase by preparing SQL statements directly. Writes go
 * through performSuspending as write transactions: either one shared insert adapter or a single
 * DELETE statement. The two reads are Flows built with createFlow that watch the annotations
 * table. Any insert or delete made here therefore pushes fresh results to observers of the page
 * list and of the song count.
 */
package com.norvetra.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.norvetra.data.local.entities.AnnotationEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Runs the SQL of AnnotationDao's annotations. Both Flows re-run whenever the annotations table is
 * invalidated.
 */
public class AnnotationDao_Impl(
  __db: RoomDatabase,
) : AnnotationDao {
  private val __db: RoomDatabase

  /**
   * Created once in init and reused by both insert methods. With INSERT OR REPLACE, a row whose id
   * already exists is overwritten rather than rejected.
   */
  private val __insertAdapterOfAnnotationEntity: EntityInsertAdapter<AnnotationEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfAnnotationEntity = object : EntityInsertAdapter<AnnotationEntity>() {
      // nullif turns an id of 0 into NULL, so AUTOINCREMENT assigns the next id.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `annotations` (`id`,`song_id`,`page_number`,`stroke_data`,`brush_color`,`brush_size`,`brush_type`,`created_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      // Placeholders are 1-based and follow the column list in createQuery. pageNumber is widened
      // to Long for the integer binding, and brushSize to Double for the real binding.
      protected override fun bind(statement: SQLiteStatement, entity: AnnotationEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.songId)
        statement.bindLong(3, entity.pageNumber.toLong())
        statement.bindBlob(4, entity.strokeData)
        statement.bindLong(5, entity.brushColor)
        statement.bindDouble(6, entity.brushSize.toDouble())
        statement.bindText(7, entity.brushType)
        statement.bindLong(8, entity.createdAt)
      }
    }
  }

  /**
   * Returns the row id the database stored. For an annotation passed with id 0, that is the newly
   * assigned id.
   */
  public override suspend fun insertAnnotation(annotation: AnnotationEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAnnotationEntity.insertAndReturnId(_connection, annotation)
  }

  /**
   * All annotations are inserted within one write transaction, so a failure partway through rolls
   * back the whole batch.
   */
  public override suspend fun insertAnnotations(annotations: List<AnnotationEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAnnotationEntity.insert(_connection, annotations)
  }

  /**
   * Binds songId and pageNumber in that order. A page with no strokes emits an empty list, not
   * null.
   */
  public override fun getAnnotationsForPage(songId: String, pageNumber: Int): Flow<List<AnnotationEntity>> =
      createFlow(__db, false, arrayOf("annotations")) { _connection ->
    _connection.prepare("SELECT * FROM annotations WHERE song_id = ? AND page_number = ?").use { _stmt ->
      _stmt.bindText(1, songId)
      _stmt.bindLong(2, pageNumber.toLong())
      // Column indexes are resolved by name once per query run, before stepping. A missing column
      // throws rather than reading the wrong field.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfSongId: Int = getColumnIndexOrThrow(_stmt, "song_id")
      val _columnIndexOfPageNumber: Int = getColumnIndexOrThrow(_stmt, "page_number")
      val _columnIndexOfStrokeData: Int = getColumnIndexOrThrow(_stmt, "stroke_data")
      val _columnIndexOfBrushColor: Int = getColumnIndexOrThrow(_stmt, "brush_color")
      val _columnIndexOfBrushSize: Int = getColumnIndexOrThrow(_stmt, "brush_size")
      val _columnIndexOfBrushType: Int = getColumnIndexOrThrow(_stmt, "brush_type")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
      val _result: MutableList<AnnotationEntity> = mutableListOf()
      // Each step reads one row. brush_size comes back as a double and is narrowed to Float to
      // match the entity.
      while (_stmt.step()) {
        _result.add(AnnotationEntity(
            _stmt.getLong(_columnIndexOfId),
            _stmt.getText(_columnIndexOfSongId),
            _stmt.getLong(_columnIndexOfPageNumber).toInt(),
            _stmt.getBlob(_columnIndexOfStrokeData),
            _stmt.getLong(_columnIndexOfBrushColor),
            _stmt.getDouble(_columnIndexOfBrushSize).toFloat(),
            _stmt.getText(_columnIndexOfBrushType),
            _stmt.getLong(_columnIndexOfCreatedAt)))
      }
      _result
    }
  }

  public override suspend fun deleteAnnotation(annotationId: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    _connection.prepare("DELETE FROM annotations WHERE id = ?").use { _stmt ->
      _stmt.bindLong(1, annotationId)
      // A single step runs the delete. An id with no matching row deletes nothing and raises no
      // error.
      _stmt.step()
    }
  }

  public override suspend fun clearPageAnnotations(songId: String, pageNumber: Int): Unit =
      performSuspending(__db, false, true) { _connection ->
    _connection.prepare("DELETE FROM annotations WHERE song_id = ? AND page_number = ?").use { _stmt ->
      _stmt.bindText(1, songId)
      _stmt.bindLong(2, pageNumber.toLong())
      // Removes only the strokes of that one page, e.g. clearing page 2 of a song leaves its pages
      // 1 and 3 untouched.
      _stmt.step()
    }
  }

  public override suspend fun clearSongAnnotations(songId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    _connection.prepare("DELETE FROM annotations WHERE song_id = ?").use { _stmt ->
      _stmt.bindText(1, songId)
      // Removes the song's strokes on every page in one statement.
      _stmt.step()
    }
  }

  public override fun getAnnotationCountForSong(songId: String): Flow<Int> =
      createFlow(__db, false, arrayOf("annotations")) { _connection ->
    _connection.prepare("SELECT COUNT(*) FROM annotations WHERE song_id = ?").use { _stmt ->
      _stmt.bindText(1, songId)
      // COUNT(*) returns exactly one row, so the 0 fallback only applies if step unexpectedly
      // returns false.
      if (_stmt.step()) _stmt.getLong(0).toInt() else 0
    }
  }

  public companion object {
    /**
     * Every column maps to text, integer, real or blob directly, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
