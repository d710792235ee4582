/*
 * Upgrades schema 4 to 5 by adding a nullable setlist description; existing rows get NULL.
 */
package com.norvetra.data.local.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE setlists ADD COLUMN description TEXT DEFAULT NULL")
    }
}
