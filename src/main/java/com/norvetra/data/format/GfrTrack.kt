/*
 * Models one serializable track with id, role, optional tuning and capo, offset and sections.
 */
package com.norvetra.data.format

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be missing when decoding.
 */
@Serializable
data class GfrTrack(
    val id: String,
    val role: String,
    val tuning: String? = null,
    val capoOverride: Int? = null,
    val transpositionOffset: Int = 0,
    val sections: List<GfrSection> = emptyList(),
)
