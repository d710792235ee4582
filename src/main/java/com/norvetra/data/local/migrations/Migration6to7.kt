package com.norvetra.data.local.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Migration from schema version 6 to 7.
 * Adds the pixelsPerBeat column to the songs table.
 */
val MIGRATION_6_7 = object : Migration(6, 7) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // REAL allows fractional values; existing songs start with NULL in this column.
        db.execSQL("ALTER TABLE songs ADD COLUMN pixelsPerBeat REAL DEFAULT NULL")
    }
}
