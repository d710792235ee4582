/*
 * Upgrades schema 9 to 10 by adding a nullable sectionBpmMap text column to songs, NULL for
 * existing rows.
 */
package com.norvetra.data.local.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Migration 9 → 10: Add sectionBpmMap column to songs.
 */
val MIGRATION_9_10 = object : Migration(9, 10) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE songs ADD COLUMN sectionBpmMap TEXT")
    }
}
