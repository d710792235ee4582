/*
 * Serializable section holding an id, a type, and blocks that default to empty.
 */
package com.norvetra.data.format

import kotlinx.serialization.Serializable

@Serializable
data class GfrSection(
    val id: String,
    val type: SectionType,
    val blocks: List<GfrContentBlock> = emptyList()
)
