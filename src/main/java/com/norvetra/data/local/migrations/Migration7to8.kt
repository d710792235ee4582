/*
 * Upgrades schema 7 to 8 by adding the same sync columns to songs and setlists, so every existing
 * row starts as PENDING_UPLOAD.
 */
package com.norvetra.data.local.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Migration 7 → 8: Add sync columns to songs and setlists.
 */
val MIGRATION_7_8 = object : Migration(7, 8) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // songs sync columns
        db.execSQL("ALTER TABLE songs ADD COLUMN syncStatus TEXT NOT NULL DEFAULT 'PENDING_UPLOAD'")
        // SQLite needs a default for an added NOT NULL column; the 0 holds only until the UPDATE
        // below.
        db.execSQL("ALTER TABLE songs ADD COLUMN syncLastModified INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE songs ADD COLUMN syncServerVersion INTEGER")
        db.execSQL("ALTER TABLE songs ADD COLUMN syncConflictData TEXT")
        db.execSQL("ALTER TABLE songs ADD COLUMN deletedAt INTEGER")
        // Runs after the column exists, giving existing songs their real modification time instead
        // of 0; setlists repeat this step.
        db.execSQL("UPDATE songs SET syncLastModified = updatedAt")

        // setlists sync columns
        db.execSQL("ALTER TABLE setlists ADD COLUMN syncStatus TEXT NOT NULL DEFAULT 'PENDING_UPLOAD'")
        db.execSQL("ALTER TABLE setlists ADD COLUMN syncLastModified INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE setlists ADD COLUMN syncServerVersion INTEGER")
        db.execSQL("ALTER TABLE setlists ADD COLUMN syncConflictData TEXT")
        db.execSQL("ALTER TABLE setlists ADD COLUMN deletedAt INTEGER")
        db.execSQL("UPDATE setlists SET syncLastModified = updatedAt")
    }
}
