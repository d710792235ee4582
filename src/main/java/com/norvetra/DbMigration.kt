package com.norvetra

import java.io.File

/**
 * Renames bandxr_database -> norvetra_database (and its WAL/SHM sidecars).
 * Does nothing if the new DB file already exists or there is no old one.
 */
fun migrateDbFiles(dbDir: File) {
    val oldDb = File(dbDir, "bandxr_database")
    val newDb = File(dbDir, "norvetra_database")

    // A database already under the new name is never overwritten, so repeated calls do nothing.
    if (newDb.exists()) return
    if (!oldDb.exists()) return

    oldDb.renameTo(newDb)
    // Sidecars follow the main file so SQLite finds them under the new name.
    listOf("-shm", "-wal").forEach { suffix ->
        val old = File(dbDir, "bandxr_database$suffix")
        if (old.exists()) old.renameTo(File(dbDir, "norvetra_database$suffix"))
    }
}
