/*
 * Holds a song's metadata and its tracks as one serializable record; every field except title has
 * a default, so input that omits them still decodes.
 */
package com.norvetra.data.format

import kotlinx.serialization.Serializable

/**
 * When omitted, createdAt and updatedAt each take the current epoch milliseconds separately, so
 * they may differ slightly.
 */
@Serializable
data class GfrDocument(
    val formatVersion: Int = 1,
    val title: String,
    val artist: String? = null,
    val key: String? = null,
    val bpm: Int? = null,
    val timeSignature: String? = null,
    val capo: Int? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val tracks: List<GfrTrack> = emptyList(),
)
