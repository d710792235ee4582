package com.norvetra.data.format

import kotlinx.serialization.Serializable

/**
 * A single fretted note on a string.
 *
 * [technique] is null for a plain note.
 */
@Serializable
data class TabNote(
    val fret: Int,
    val technique: Technique? = null,
)
