package com.norvetra.data.local.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Migration from schema version 5 to 6.
 * Adds the transpositionOffset column to the songs table.
 */
val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Existing songs read NULL rather than 0 here until an offset is set.
        db.execSQL("ALTER TABLE songs ADD COLUMN transpositionOffset INTEGER DEFAULT NULL")
    }
}
