package com.norvetra.data.local.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Migration 8 → 9: Add content hash column to songs.
 */
val MIGRATION_8_9 = object : Migration(8, 9) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Existing songs get a NULL hash; this step computes none for them.
        db.execSQL("ALTER TABLE songs ADD COLUMN contentHash TEXT")
    }
}
