package com.norvetra.data.repository

/**
 * Tracks the most recently visited setlist and song position.
 */
data class LastPerformanceState(
    val setlistId: String,
    val songIndex: Int
)
