package com.norvetra.data.local.entities

/**
 * A song's tempo override within one setlist; null when the link carries none.
 */
data class BpmOverrideEntry(
    val songId: String,
    val bpmOverride: Int?
)
