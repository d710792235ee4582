/*
 * Lists the closed set of block kinds that kotlinx.serialization handles polymorphically, each
 * tagged by its SerialName.
 */
package com.norvetra.data.format

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class GfrContentBlock {
    /**
     * Changing any SerialName tag breaks decoding of previously serialized blocks.
     */
    @Serializable
    @SerialName("chord_line")
    data class ChordLine(
        val segments: List<GfrSegment>
    ) : GfrContentBlock()

    @Serializable
    @SerialName("tab_line")
    data class TabLine(
        val measures: List<TabMeasure>
    ) : GfrContentBlock()

    @Serializable
    @SerialName("comment")
    data class Comment(
        val text: String
    ) : GfrContentBlock()

    /**
     * Carries no fields, so only its tag is serialized.
     */
    @Serializable
    @SerialName("empty")
    data object Empty : GfrContentBlock()
}
