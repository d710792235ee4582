package com.norvetra.data.model

/**
 * Represents a parsed line of ChordPro content.
 */
sealed class ChordProLine {
    data class SectionHeader(val name: String) : ChordProLine()
    data class LyricLine(val segments: List<ChordLyricSegment>) : ChordProLine()
    data class Comment(val text: String) : ChordProLine()
    /**
     * A single object, so every empty line is equal and carries no data.
     */
    data object EmptyLine : ChordProLine()
}
