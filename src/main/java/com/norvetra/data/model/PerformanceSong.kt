package com.norvetra.data.model

/**
 * A song paired with its effective BPM.
 */
data class PerformanceSong(
    val song: Song,
    val effectiveBpm: Int?,
)
