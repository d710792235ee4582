/*
 * Upgrades the database from schema 2 to 3 by creating the annotations table and an index on song
 * and page.
 */
package com.norvetra.data.local.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Migration from version 2 to 3: Add annotations table for drawing layer persistence.
 */
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Unlike song_parts, this table declares no foreign key, so SQLite will not delete
        // annotations along with their song.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS annotations (
                id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                song_id TEXT NOT NULL,
                page_number INTEGER NOT NULL,
                stroke_data BLOB NOT NULL,
                brush_color INTEGER NOT NULL,
                brush_size REAL NOT NULL,
                brush_type TEXT NOT NULL,
                created_at INTEGER NOT NULL
            )
        """)
        // The column order lets this one index serve lookups by song alone or by song and page.
        db.execSQL("CREATE INDEX IF NOT EXISTS index_annotations_song_id_page_number ON annotations (song_id, page_number)")
    }
}
