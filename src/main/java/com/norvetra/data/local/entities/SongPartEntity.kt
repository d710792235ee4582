/*
 * Storage row linking one instrument-role part file to a song through songId, with a random
 * default id.
 */
package com.norvetra.data.local.entities

import java.util.UUID

data class SongPartEntity(
    val id: String = UUID.randomUUID().toString(),
    val songId: String,
    val instrumentRole: String,
    val fileUri: String,
    val createdAt: Long = System.currentTimeMillis()
)
