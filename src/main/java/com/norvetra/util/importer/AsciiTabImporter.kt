package com.norvetra.util.importer

import com.norvetra.data.format.GfrContentBlock
import com.norvetra.data.format.GfrDocument
import com.norvetra.data.format.GfrSection
import com.norvetra.data.format.GfrSegment
import com.norvetra.data.format.GfrTrack
import com.norvetra.data.format.SectionType
import com.norvetra.data.format.TabColumn
import com.norvetra.data.format.TabMeasure
import com.norvetra.data.format.TabNote
import com.norvetra.data.format.Technique

/**
 * ASCII tab importer that maps plain text guitar/bass tabs
 * to a [GfrDocument] with typed content models.
 *
 * Recognises the following patterns:
 * - Standard six-string guitar tab notation (e, B, G, D, A, E lines)
 * - Bass four-string tab notation (G, D, A, E lines)
 * - Chord lines with lyrics (chord positioned above lyric text)
 * - String numbers with fret numbers
 * - Technique notation characters: h (hammer-on), p (pull-off), / or s (slide),
 *   b (bend), ~ (vibrato, reported as dropped)
 * - Section headers delimited by square brackets: [Verse], [Chorus], etc.
 */
class AsciiTabImporter : GfrImporter {

    /** Regex to match a tab line: `e|  fret_data |` or `e :  fret_data :` */
    private val TAB_LINE_REGEX = Regex("""^\s*([eEBGDA])\s*[|:](.*)""")

    /** Regex to match a section header: `[Verse 1]` or `[Chorus]` */
    private val SECTION_HEADER_REGEX = Regex("""^\[([^\]]+)\]""")

    /** Regex to match chord line above text: chord names separated by spaces */
    private val CHORD_NAME_REGEX = Regex("""[A-G][#b]?(?:m|maj|min|dim|aug|sus|add|M)?(?:\d+)?""")

    /** Regex to detect a line that is mostly chord names (no tab data) */
    private val CHORD_ONLY_LINE_REGEX = Regex("""^[\s]*([A-G][#b]?(?:m|maj|min|dim|aug|sus|add|M)?(?:\d+)?(?:\s+[A-G][#b]?(?:m|maj|min|dim|aug|sus|add|M)?(?:\d+)?)*)[\s]*$""")

    /** Mapping of tab label character to string number for guitar (6-string). */
    private val GUITAR_STRING_MAP = mapOf('e' to 1, 'B' to 2, 'G' to 3, 'D' to 4, 'A' to 5, 'E' to 6)

    /** Mapping of tab label character to string number for bass (4-string). */
    private val BASS_STRING_MAP = mapOf('G' to 1, 'D' to 2, 'A' to 3, 'E' to 4)

    override fun import(content: String): ImportResult {
        if (content.isBlank()) {
            return ImportResult.Failure("Empty input — no content to import", emptyList())
        }

        val preserved = mutableListOf<String>()
        val dropped = mutableListOf<String>()
        val sections = mutableListOf<GfrSection>()
        // Content before any header falls into a Custom section named "Intro", not
        // SectionType.Intro.
        var currentSectionType: SectionType = SectionType.Custom("Intro")
        var currentBlocks = mutableListOf<GfrContentBlock>()
        var sectionIndex = 0
        var tabLineBuffer = mutableListOf<Pair<Char, String>>() // (tabChar, content)
        var pendingChordLine: String? = null
        var tabBlockCount = 0
        var chordLineCount = 0
        var hasBassTab = false

        fun flushTabBuffer() {
            if (tabLineBuffer.isNotEmpty()) {
                val tabLine = parseTabBlock(tabLineBuffer, dropped)
                if (tabLine != null) {
                    currentBlocks.add(tabLine)
                    tabBlockCount++
                    if (isBassTab(tabLineBuffer)) hasBassTab = true
                }
                tabLineBuffer = mutableListOf()
            }
        }

        fun flushPendingChord(lyricLine: String?) {
            pendingChordLine?.let { chordStr ->
                pendingChordLine = null
                val chordLine = buildChordLine(chordStr, lyricLine)
                currentBlocks.add(chordLine)
                chordLineCount++
            }
        }

        fun flushSection() {
            flushTabBuffer()
            flushPendingChord(null)
            if (currentBlocks.isNotEmpty()) {
                sections.add(
                    GfrSection(
                        id = "section-$sectionIndex",
                        type = currentSectionType,
                        blocks = currentBlocks.toList()
                    )
                )
                preserved.add("Section: ${sectionDisplayName(currentSectionType)}")
                // Only emitted sections take an index, so ids stay consecutive even when a header
                // has no content.
                sectionIndex++
                currentBlocks = mutableListOf()
            }
        }

        val lines = content.lines()
        var i = 0

        while (i < lines.size) {
            val line = lines[i]
            val trimmed = line.trim()

            // Check for section header
            if (SECTION_HEADER_REGEX.containsMatchIn(trimmed)) {
                flushTabBuffer()
                flushPendingChord(null)
                flushSection()

                // This match exists because the same regex just matched the same string.
                val match = SECTION_HEADER_REGEX.find(trimmed)!!
                val sectionName = match.groupValues[1]
                currentSectionType = mapSectionName(sectionName)
                i++
                continue
            }

            // Check for tab line (starts with tab label character followed by | or :)
            val tabMatch = TAB_LINE_REGEX.containsMatchIn(line)
            if (tabMatch) {
                // Flush any pending chord line first
                flushPendingChord(null)

                val tabData = TAB_LINE_REGEX.find(line)!!
                // Group 1 matches exactly one label character, so index 0 always exists.
                val tabChar = tabData.groupValues[1][0]
                val tabContent = tabData.groupValues[2]
                tabLineBuffer.add(tabChar to tabContent)

                // When the 6th line is accepted (guitar) or 4th line (bass), flush.
                // For bass, check whether the next line also looks like a bass tab line.
                // If 4 lines in the buffer and all are bass labels and the next line
                // does NOT start another tab block, treat as a complete bass tab block.
                val isBassBlock = if (tabLineBuffer.size == 4) {
                    val allBass = tabLineBuffer.all { it.first in setOf('G', 'D', 'A', 'E') }
                    // A guitar block's first four lines include e or B, so they never pass this
                    // check. The lookahead keeps a bass-labelled run open while more tab lines
                    // follow, and the run is then flushed at six lines.
                    allBass && (i + 1 >= lines.size || !TAB_LINE_REGEX.containsMatchIn(lines[i + 1]))
                } else false

                // Six lines always end a block. Further tab lines start a new buffer.
                if (tabLineBuffer.size == 6 || isBassBlock) {
                    flushTabBuffer()
                }
                i++
                continue
            }

            // Check for empty line
            if (trimmed.isEmpty()) {
                flushTabBuffer()
                flushPendingChord(null)
                // A blank line becomes an Empty block only after existing content, so an Empty
                // block is never a section's only block.
                if (currentBlocks.isNotEmpty()) {
                    currentBlocks.add(GfrContentBlock.Empty)
                }
                i++
                continue
            }

            // Check if this is a chord-only line (pattern for chord sheet lines)
            if (isChordOnlyLine(trimmed)) {
                flushTabBuffer()
                flushPendingChord(null)
                // The untrimmed line is stored so that chord columns index the same columns of the
                // untrimmed lyric line.
                pendingChordLine = line
                i++
                continue
            }

            // Regular lyrics line — check whether a chord line above is pending
            flushTabBuffer()

            if (pendingChordLine != null) {
                // This is the lyrics line that pairs with a chord line
                flushPendingChord(line)
            } else {
                // Plain lyrics line (no chords)
                currentBlocks.add(
                    GfrContentBlock.ChordLine(listOf(GfrSegment(null, trimmed)))
                )
            }

            i++
        }

        // Flush remaining content
        flushTabBuffer()
        flushPendingChord(null)
        flushSection()

        if (sections.isEmpty()) {
            // Dropped items gathered so far are still reported with the failure.
            return ImportResult.Failure("No recognizable content found in input", dropped)
        }

        if (tabBlockCount > 0) {
            preserved.add("${tabBlockCount} tab block(s)")
        }
        if (chordLineCount > 0) {
            preserved.add("${chordLineCount} chord-lyric line(s)")
        }

        // The viewer counts strings by role, so a four-line bass tab makes a "bass" track.
        val track = GfrTrack(
            id = "track-0",
            role = if (hasBassTab) "bass" else "guitar",
            sections = sections
        )

        val document = GfrDocument(
            title = "Imported Tab",
            tracks = listOf(track)
        )

        return ImportResult.Success(document, preserved, dropped)
    }

    // ── Private helpers ──

    private fun parseTabBlock(tabLines: List<Pair<Char, String>>, dropped: MutableList<String>): GfrContentBlock.TabLine? {
        if (tabLines.isEmpty()) return null

        // Determine if this is a bass tab (4 lines) or guitar tab (6 lines).
        // Bass tabs have exactly 4 lines with labels G, D, A, E (no high e/B).
        // If there are exactly 4 lines and they are all bass labels, treat as bass.
        // If there are 6 lines, treat as guitar. If 5 or other, treat as guitar best-effort.
        val isBass = isBassTab(tabLines)
        // Labels are case-sensitive, so e is string 1 and E is string 6 on guitar. A four-line
        // G/D/A/E block uses the bass numbering instead.
        val stringMap = if (isBass) BASS_STRING_MAP else GUITAR_STRING_MAP

        // Build a map of string number → line content
        val stringData = mutableMapOf<Int, String>()
        for ((tabLabel, content) in tabLines) {
            val stringNum = stringMap[tabLabel]
            if (stringNum != null) {
                // With duplicate labels, the later line's content replaces the earlier one.
                stringData[stringNum] = content
            }
        }

        if (stringData.isEmpty()) return null

        // Split each string line into measure chunks at pipe boundaries
        val lineChunks = mutableMapOf<Int, List<String>>()
        for ((stringNum, content) in stringData) {
            // Pipes split the line into measures, aligned across strings by index. "-0-|-2-|"
            // gives ["-0-","-2-",""]; the trailing empty chunk yields no columns and so no
            // measure.
            lineChunks[stringNum] = content.split("|")
        }

        // Determine the maximum number of measure chunks
        val maxChunks = lineChunks.values.maxOfOrNull { it.size } ?: 1

        val measures = mutableListOf<TabMeasure>()
        for (chunkIdx in 0 until maxChunks) {
            // Separate strings into chunk data for this measure
            val chunkStrings = mutableMapOf<Int, String>()
            for ((stringNum, chunks) in lineChunks) {
                // A string with fewer measures contributes an empty chunk here, which yields no
                // notes.
                chunkStrings[stringNum] = if (chunkIdx < chunks.size) chunks[chunkIdx] else ""
            }

            val columns = buildColumns(chunkStrings, dropped)
            // Measures with no notes, such as "-----", are left out.
            if (columns.isNotEmpty()) {
                measures.add(TabMeasure(columns))
            }
        }

        if (measures.isEmpty()) return null
        return GfrContentBlock.TabLine(measures)
    }

    private fun isBassTab(tabLines: List<Pair<Char, String>>): Boolean =
        tabLines.size == 4 && tabLines.all { it.first in setOf('G', 'D', 'A', 'E') }

    private fun buildColumns(chunkStrings: Map<Int, String>, dropped: MutableList<String>): List<TabColumn> {
        if (chunkStrings.isEmpty()) return emptyList()

        val maxLength = chunkStrings.values.maxOfOrNull { it.length } ?: 0

        // Parse the notes of every string
        val stringFrets = mutableMapOf<Int, Map<Int, TabNote>>() // string number -> (column position -> note)

        for ((stringNum, content) in chunkStrings) {
            stringFrets[stringNum] = parseStringFrets(content, dropped)
        }

        // Collect all unique column positions across all strings, sorted
        val allPositions = stringFrets.values.flatMap { it.keys }.toSortedSet()

        if (allPositions.isEmpty()) return emptyList()

        val columns = mutableListOf<TabColumn>()

        // Group adjacent positions (no gap between them) into one column
        val columnGroups = mutableListOf<MutableSet<Int>>()
        var currentGroup = mutableSetOf<Int>()

        for (pos in allPositions) {
            // Positions that touch, with no gap, form one column, so a two-digit fret on one
            // string still lines up with a one-digit fret on another. For example, positions
            // {2,3,6} give the groups {2,3} and {6}, and a run like 2,3,4 chains into a single
            // group.
            if (currentGroup.isNotEmpty() && (pos - currentGroup.last() > 1)) {
                // Gap in positions means a new column — start a fresh group for this position
                columnGroups.add(currentGroup)
                currentGroup = mutableSetOf(pos)
            } else {
                currentGroup.add(pos)
            }
        }

        if (currentGroup.isNotEmpty()) {
            columnGroups.add(currentGroup)
        }

        // Each string contributes its first note found within the group
        for (group in columnGroups) {
            val notes = mutableMapOf<Int, TabNote>()
            for ((stringNum, posMap) in stringFrets) {
                // The group set keeps insertion order and positions were added in ascending order,
                // so each string contributes its leftmost note in the group.
                val note = group.firstNotNullOfOrNull { pos -> posMap[pos] }
                if (note != null) {
                    notes[stringNum] = note
                }
            }
            if (notes.isNotEmpty()) {
                columns.add(TabColumn(notes))
            }
        }

        return columns
    }

    private fun parseStringFrets(content: String, dropped: MutableList<String>): Map<Int, TabNote> {
        val notes = mutableMapOf<Int, TabNote>()
        var i = 0
        while (i < content.length) {
            val ch = content[i]
            if (ch.isDigit()) {
                // Accumulate fret number (may be multi-digit)
                val startPos = i
                val digitStr = StringBuilder()
                while (i < content.length && content[i].isDigit()) {
                    digitStr.append(content[i])
                    i++
                }
                // A run of digits too long for an Int parses as fret 0.
                val fret = digitStr.toString().toIntOrNull() ?: 0

                // Check for technique notation after the fret number
                val technique: Technique? = when {
                    i < content.length -> {
                        // Only the single character right after the digits is checked,
                        // case-insensitively. It is consumed so the scan does not read it again.
                        // Each ~ adds its own entry to dropped.
                        when (content[i].lowercaseChar()) {
                            'h' -> { i++; Technique.HAMMER_ON }
                            'p' -> { i++; Technique.PULL_OFF }
                            '/', 's' -> { i++; Technique.SLIDE }
                            'b' -> { i++; Technique.BEND }
                            '~' -> { i++; dropped.add("Vibrato notation (~)"); null }
                            else -> null
                        }
                    }
                    else -> null
                }

                // Notes are keyed by the column where their first digit sits.
                notes[startPos] = TabNote(fret, technique)
            } else {
                i++
            }
        }
        return notes
    }

    private fun isChordOnlyLine(line: String): Boolean {
        // A chord-only line contains only chord names separated by whitespace
        if (line.isBlank()) return false

        val tokens = line.trim().split(Regex("\\s+"))
        if (tokens.isEmpty()) return false

        // Check that all tokens look like chord names (letter followed by optional modifiers)
        val chordPattern = Regex("""^[A-G][#b]?(?:m|maj|min|dim|aug|sus|add|M|7|9|11|13|maj7|m7|dim7|sus2|sus4|add9|6|5|2|4)*(?:/[A-G][#b]?)?$""")

        val chordTokens = tokens.filter { it.isNotBlank() }
        if (chordTokens.isEmpty()) return false

        // Every whitespace-separated token must be a chord name, so a line made only of words like
        // "A" or "Em" is read as chords.
        return chordTokens.all { chordPattern.matches(it) }
    }

    private fun buildChordLine(chordLine: String, lyricLine: String?): GfrContentBlock.ChordLine {
        // Find chord names and their column positions
        val chordPositions = mutableListOf<Pair<Int, String>>() // column position -> chord name
        // "maj" and "min" come before "m": unanchored, the first alternative that fits is kept.
        val chordTokenRegex = Regex("""[A-G][#b]?(?:maj|min|m|dim|aug|sus|add|M|7|9|11|13|maj7|m7|dim7|sus2|sus4|add9|6|5|2|4)*(?:/[A-G][#b]?)?""")

        val matches = chordTokenRegex.findAll(chordLine)
        for (match in matches) {
            // The match start is a column in the chord line and is reused directly as an index
            // into the lyric line.
            chordPositions.add(match.range.first to match.value)
        }

        // If we have a lyric line, align syllables with chords
        if (lyricLine != null && chordPositions.isNotEmpty()) {
            val segments = mutableListOf<GfrSegment>()

            for (i in chordPositions.indices) {
                val (startCol, chord) = chordPositions[i]
                val nextStartCol = chordPositions.getOrNull(i + 1)?.first
                    ?: lyricLine.length

                // Each chord takes the lyric text up to the next chord's column. A chord past the
                // end of the lyric gets empty text. For example, "C     G" over "Hello world"
                // gives ("C","Hello ") and ("G","world").
                val lyricSlice = if (startCol < lyricLine.length) {
                    lyricLine.substring(startCol, minOf(nextStartCol, lyricLine.length))
                } else {
                    ""
                }

                segments.add(GfrSegment(chord, lyricSlice))
            }

            // Add any leading lyric text before the first chord
            val firstChordPos = chordPositions.firstOrNull()?.first ?: 0
            // Non-blank text before the first chord becomes a leading chordless segment; with every
            // chord past the lyric's end, that is the whole lyric.
            if (firstChordPos > 0) {
                val leadingLyric = lyricLine.substring(0, minOf(firstChordPos, lyricLine.length))
                if (leadingLyric.isNotBlank()) {
                    segments.add(0, GfrSegment(null, leadingLyric))
                }
            }

            return GfrContentBlock.ChordLine(segments)
        }

        // No lyric line — just chords
        val segments = chordPositions.map { (pos, chord) ->
            GfrSegment(chord, "")
        }

        return GfrContentBlock.ChordLine(
            if (segments.isEmpty()) {
                // If no chord token matches, the trimmed text is kept as a single chordless
                // segment.
                listOf(GfrSegment(null, chordLine.trim()))
            } else {
                segments
            }
        )
    }

    private fun mapSectionName(name: String): SectionType {
        val lower = name.lowercase()
        return when {
            // Checks use substrings and the first match wins. "pre-chorus" contains "chorus", so
            // it must be tested before Chorus. "Chorus 2" maps to Chorus.
            lower.contains("verse") || lower.contains("vers") -> SectionType.Verse
            lower.contains("pre-chorus") || lower.contains("prechorus") -> SectionType.PreChorus
            lower.contains("chorus") || lower.contains("refrein") -> SectionType.Chorus
            lower.contains("bridge") -> SectionType.Bridge
            lower.contains("intro") -> SectionType.Intro
            lower.contains("outro") -> SectionType.Outro
            lower.contains("solo") -> SectionType.Solo
            lower.contains("interlude") -> SectionType.Interlude
            else -> SectionType.Custom(name)
        }
    }

    private fun sectionDisplayName(type: SectionType): String = when (type) {
        is SectionType.Verse -> "Verse"
        is SectionType.Chorus -> "Chorus"
        is SectionType.Bridge -> "Bridge"
        is SectionType.Intro -> "Intro"
        is SectionType.Outro -> "Outro"
        is SectionType.Solo -> "Solo"
        is SectionType.Interlude -> "Interlude"
        is SectionType.PreChorus -> "Pre-Chorus"
        is SectionType.Custom -> type.name
    }
}
