/*
 * Serializable record pairing a songId with its sortOrder and optional bpmOverride.
 */
package com.norvetra.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Because bpmOverride defaults to null, input JSON may omit it.
 */
@Serializable
data class SetlistSongEntryDto(
    val songId: String,
    val sortOrder: Int,
    val bpmOverride: Int? = null
)
