/*
 * Converts inline bracket text such as "[G]Hello" into chord and lyric segments, and joins a
 * section's chord lines back into that text.
 */
package com.norvetra.util

import com.norvetra.data.format.GfrContentBlock
import com.norvetra.data.format.GfrSection
import com.norvetra.data.format.GfrSegment

/**
 * Group 1 is the chord between brackets, and group 2 is the lyric text up to the next '[' or the
 * end of the line.
 */
private val CHORD_TOKEN = Regex("""\[([^\]]+)]([^\[]*)""")

fun parseBracketLine(line: String): List<GfrSegment> {
    if (line.isBlank()) return emptyList()
    val firstMatch = CHORD_TOKEN.find(line) ?: return listOf(GfrSegment(null, line))

    val segments = mutableListOf<GfrSegment>()
    // Text before the first bracket becomes a chordless segment, so "Oh [C]yes" gives (null, "Oh
    // ") and then (C, "yes").
    if (firstMatch.range.first > 0) {
        segments.add(GfrSegment(null, line.substring(0, firstMatch.range.first)))
    }

    CHORD_TOKEN.findAll(line).forEach { m ->
        segments.add(GfrSegment(chord = m.groupValues[1], lyric = m.groupValues[2]))
    }
    return segments
}

fun serializeSectionToText(section: GfrSection): String {
    // Only ChordLine blocks are written out, one per output line; any other block type is dropped
    // from the text.
    return section.blocks.filterIsInstance<GfrContentBlock.ChordLine>().joinToString("\n") { row ->
        row.segments.joinToString("") { seg ->
            if (seg.chord != null) "[${seg.chord}]${seg.lyric}" else seg.lyric
        }
    }
}
