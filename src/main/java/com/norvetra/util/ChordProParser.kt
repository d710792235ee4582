/*
 * Parses ChordPro text line by line into a ChordProSong. Metadata directives fill the title,
 * artist, key, capo and tempo, while section-start and comment directives add marker lines. Every
 * other non-empty line becomes a lyric line, split at bracketed chords when it has any.
 * extractMarkers runs on the parsed result and turns each SectionHeader into a SongStructureMarker
 * that carries its index in lines, so the marker indices refer to the list that parse built.
 */
package com.norvetra.util

import com.norvetra.data.model.ChordLyricSegment
import com.norvetra.data.model.ChordProLine
import com.norvetra.data.model.ChordProSong
import com.norvetra.data.model.MarkerType
import com.norvetra.data.model.SongStructureMarker

object ChordProParser {
    /**
     * Group 1 is the directive name and group 2 is the lazily matched value up to the first '}'. A
     * directive with no value, such as "{soc}", yields an empty group 2, so capo or tempo parse to
     * null and title gets "".
     */
    private val directiveRegex = Regex("""\{(\w+):?\s*(.+?)?\}""")
    internal val chordRegex = Regex("""\[([^\]]+)\]""")

    fun parse(content: String): ChordProSong {
        var title: String? = null
        var artist: String? = null
        var key: String? = null
        var capo: Int? = null
        var tempo: Int? = null
        val lines = mutableListOf<ChordProLine>()

        content.lines().forEach { rawLine ->
            val line = rawLine.trim()

            when {
                line.isEmpty() -> lines.add(ChordProLine.EmptyLine)

                line.startsWith("{") -> {
                    // A line that starts with "{" but fails to match, or names an unknown
                    // directive, adds nothing to lines.
                    val match = directiveRegex.find(line)
                    if (match != null) {
                        val directive = match.groupValues[1].lowercase()
                        val value = match.groupValues[2]
                        when (directive) {
                            "t", "title" -> title = value
                            "a", "artist" -> artist = value
                            "k", "key" -> key = value
                            "capo" -> capo = value.toIntOrNull()
                            "bpm", "tempo" -> tempo = value.toIntOrNull()
                            "sov", "start_of_verse" -> lines.add(ChordProLine.SectionHeader("Vers"))
                            "soc", "start_of_chorus" -> lines.add(ChordProLine.SectionHeader("Refrein"))
                            "sob", "start_of_bridge" -> lines.add(ChordProLine.SectionHeader("Bridge"))
                            "sot", "start_of_tab" -> lines.add(ChordProLine.SectionHeader("Tab"))
                            "eov", "end_of_verse", "eoc", "end_of_chorus",
                            "eob", "end_of_bridge", "eot", "end_of_tab" -> { /* no-op */ }
                            "c", "comment" -> lines.add(ChordProLine.Comment(value))
                            "st", "subtitle" -> if (artist == null) artist = value
                        }
                    }
                }

                chordRegex.containsMatchIn(line) -> {
                    val segments = parseChordLine(line)
                    lines.add(ChordProLine.LyricLine(segments))
                }

                else -> {
                    lines.add(ChordProLine.LyricLine(listOf(ChordLyricSegment(null, line))))
                }
            }
        }

        return ChordProSong(title, artist, lines, key, capo, tempo)
    }

    /**
     * Each chord's lyric runs up to the start of the next chord, so only text before the first
     * chord becomes a chordless segment. For example, "Oh [C]my [G]love" gives (null, "Oh "), (C,
     * "my ") and (G, "love").
     */
    private fun parseChordLine(line: String): List<ChordLyricSegment> {
        val segments = mutableListOf<ChordLyricSegment>()
        val matches = chordRegex.findAll(line).toList()

        var currentPos = 0
        for (match in matches) {
            val chordStart = match.range.first
            val chordEnd = match.range.last + 1
            val chord = match.groupValues[1]

            val textBefore = line.substring(currentPos, chordStart)
            // The search starts at chordEnd, just past this chord's closing bracket, so it finds
            // the next chord.
            val nextMatch = chordRegex.find(line, chordEnd)
            val textAfterEnd = nextMatch?.range?.first ?: line.length
            val textAfter = line.substring(chordEnd, textAfterEnd)

            if (textBefore.isNotEmpty()) {
                segments.add(ChordLyricSegment(null, textBefore))
            }
            segments.add(ChordLyricSegment(chord, textAfter))
            currentPos = textAfterEnd
        }

        // Reached only if no chord matched; parse calls this only after containsMatchIn succeeds.
        if (segments.isEmpty()) {
            segments.add(ChordLyricSegment(null, line))
        }

        return segments
    }
}

/**
 * Extension: extract structure markers from a parsed song.
 */

fun ChordProSong.extractMarkers(): List<SongStructureMarker> {
    val markers = mutableListOf<SongStructureMarker>()
    // Index is the position in lines, which counts empty, comment and lyric lines too.
    lines.forEachIndexed { index, line ->
        if (line is ChordProLine.SectionHeader) {
            val name = line.name
            // Chorus names are tested before verse names, so a name containing both words becomes
            // CHORUS; for example, "Vers" maps to VERSE and gets the label "VERS".
            val type = when {
                name.contains("Refrein", ignoreCase = true) ||
                name.contains("Chorus", ignoreCase = true) -> MarkerType.CHORUS
                name.contains("Vers", ignoreCase = true) ||
                name.contains("Verse", ignoreCase = true) -> MarkerType.VERSE
                name.contains("Bridge", ignoreCase = true) -> MarkerType.BRIDGE
                name.contains("Intro", ignoreCase = true) -> MarkerType.INTRO
                name.contains("Outro", ignoreCase = true) -> MarkerType.OUTRO
                else -> MarkerType.OTHER
            }
            val label = when (type) {
                MarkerType.VERSE -> "VERS"
                MarkerType.CHORUS -> "REFREIN"
                MarkerType.BRIDGE -> "BRIDGE"
                MarkerType.INTRO -> "INTRO"
                MarkerType.OUTRO -> "OUTRO"
                // Unrecognised names keep their own text in upper case, so the "Tab" header
                // becomes "TAB".
                MarkerType.OTHER -> line.name.uppercase()
            }
            markers.add(SongStructureMarker(label, index, type))
        }
    }
    return markers
}
