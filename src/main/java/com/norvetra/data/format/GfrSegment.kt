/*
 * Serializable segment pairing lyric text with an optional chord that defaults to null.
 */
package com.norvetra.data.format

import kotlinx.serialization.Serializable

@Serializable
data class GfrSegment(
    val chord: String? = null,
    val lyric: String
)
