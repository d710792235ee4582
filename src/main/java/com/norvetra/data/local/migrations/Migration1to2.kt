package com.norvetra.data.local.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Migration from schema version 1 to 2.
 * Adds BPM tempo columns.
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Both columns are nullable with no default value, so existing rows need no backfill.
        db.execSQL("ALTER TABLE songs ADD COLUMN bpmTempo INTEGER DEFAULT NULL")
        db.execSQL("ALTER TABLE setlist_songs ADD COLUMN bpmOverride INTEGER DEFAULT NULL")
    }
}
