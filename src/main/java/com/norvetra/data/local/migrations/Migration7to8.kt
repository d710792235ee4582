package com.norvetra.data.local.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Migration 7 → 8: Add sync columns to songs and setlists.
 */
val MIGRATION_7_8 = object : Migration(7, 8) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // songs sync columns
        database.execSQL("ALTER TABLE songs ADD COLUMN syncStatus TEXT NOT NULL DEFAULT 'PENDING_UPLOAD'")
        // Adding a NOT NULL column to a filled table needs a default; the update below replaces
        // this 0.
        database.execSQL("ALTER TABLE songs ADD COLUMN syncLastModified INTEGER NOT NULL DEFAULT 0")
        // Left NULL for existing rows, which have no server version yet.
        database.execSQL("ALTER TABLE songs ADD COLUMN syncServerVersion INTEGER")
        database.execSQL("ALTER TABLE songs ADD COLUMN syncConflictData TEXT")
        database.execSQL("ALTER TABLE songs ADD COLUMN deletedAt INTEGER")
        // Copies each row's updatedAt so existing songs keep their real edit time instead of 0.
        database.execSQL("UPDATE songs SET syncLastModified = updatedAt")

        // setlists sync columns
        database.execSQL("ALTER TABLE setlists ADD COLUMN syncStatus TEXT NOT NULL DEFAULT 'PENDING_UPLOAD'")
        database.execSQL("ALTER TABLE setlists ADD COLUMN syncLastModified INTEGER NOT NULL DEFAULT 0")
        database.execSQL("ALTER TABLE setlists ADD COLUMN syncServerVersion INTEGER")
        database.execSQL("ALTER TABLE setlists ADD COLUMN syncConflictData TEXT")
        database.execSQL("ALTER TABLE setlists ADD COLUMN deletedAt INTEGER")
        database.execSQL("UPDATE setlists SET syncLastModified = updatedAt")
    }
}
