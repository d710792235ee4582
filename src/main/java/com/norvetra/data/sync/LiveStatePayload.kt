/*
 * Serializable snapshot of playback state; data-class equality drives CloudLivePusher's duplicate
 * check.
 */
package com.norvetra.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class LiveStatePayload(
    val songTitle: String,
    val songId: String?,
    val fileType: String?,
    val sectionName: String?,
    val scrollPosition: Float,
    val bpm: Int?,
    val isPlaying: Boolean,
)
