package com.norvetra.util.importer

import com.norvetra.data.format.GfrContentBlock
import com.norvetra.data.format.GfrDocument
import com.norvetra.data.format.GfrSection
import com.norvetra.data.format.GfrSegment
import com.norvetra.data.format.GfrTrack
import com.norvetra.data.format.SectionType
import com.norvetra.data.model.ChordProLine
import com.norvetra.data.model.ChordProSong
import com.norvetra.util.ChordProParser

/**
 * A [GfrImporter] that accepts ChordPro-formatted text and converts it to a [GfrDocument].
 *
 * Converter transformations:
 * 1. Parse the input string via [ChordProParser] to get a [ChordProSong].
 * 2. Group [ChordProLine]s into [GfrSection]s based on [SectionHeader] lines:
 *    - Lines before the first header go into an implicit "Preamble" custom section.
 *    - Each [SectionHeader] starts a new section; subsequent lines belong to that section.
 * 3. Map [ChordProLine]s to [GfrContentBlock]s:
 *    - [ChordProLine.LyricLine] → [GfrContentBlock.ChordLine]
 *    - [ChordProLine.Comment] → [GfrContentBlock.Comment]
 *    - [ChordProLine.EmptyLine] → [GfrContentBlock.Empty]
 */
class ChordProToGfrConverter : GfrImporter {

    override fun import(content: String): ImportResult {
        // Whitespace-only input is rejected before it reaches the parser.
        if (content.isBlank()) {
            return ImportResult.Failure("Empty input — no content to import", emptyList())
        }

        val song = ChordProParser.parse(content)
        return convert(song)
    }

    /**
     * Converts a pre-parsed [ChordProSong] to a [GfrDocument].
     */
    fun convert(song: ChordProSong): ImportResult {
        // This fails only when there is no title and every line is an EmptyLine. An empty lines
        // list also counts, because all() on an empty list is true.
        if (song.title == null && song.lines.all { it is ChordProLine.EmptyLine }) {
            return ImportResult.Failure("No title and no content found in file", emptyList())
        }

        // buildSections appends to these lists first, so the Section entries come before the
        // Title, Artist, Key, Capo and Tempo entries.
        val preserved = mutableListOf<String>()
        val dropped = mutableListOf<String>()

        // ── Build sections ──────────────────────────────────────────
        val sections = buildSections(song, preserved, dropped)

        // ── Build GfrDocument ───────────────────────────────────────
        val title = song.title ?: "Untitled"

        // Capture header content as preserved
        if (song.title != null) preserved.add("Title: ${song.title}")
        if (song.artist != null) preserved.add("Artist: ${song.artist}")
        if (song.key != null) preserved.add("Key: ${song.key}")
        if (song.capo != null) preserved.add("Capo: ${song.capo}")
        if (song.tempo != null) preserved.add("Tempo: ${song.tempo} BPM")

        // Every import produces exactly one track, with a fixed id and instrument.
        val track = GfrTrack(
            id = "track-0",
            role = "guitar",
            sections = sections
        )

        val doc = GfrDocument(
            title = title,
            artist = song.artist,
            key = song.key,
            bpm = song.tempo,
            capo = song.capo,
            tracks = listOf(track)
        )

        return ImportResult.Success(
            document = doc,
            preserved = preserved,
            dropped = dropped
        )
    }

    // ─────────────────────────────────────────────────────────────
    // Helpers
    // ─────────────────────────────────────────────────────────────

    /**
     * Groups [ChordProLine]s into [GfrSection]s.
     *
     * Algorithm:
     * - Iterate lines in order.
     * - [ChordProLine.SectionHeader] starts a new section of the given type.
     * - All other lines are accumulated into the current section's [GfrContentBlock] list.
     * - Lines before the first [SectionHeader] go into an implicit "Preamble" section.
     * - At the end, each section is emitted as a [GfrSection] (empty sections omitted).
     */
    private fun buildSections(
        song: ChordProSong,
        preserved: MutableList<String>,
        dropped: MutableList<String>
    ): List<GfrSection> {
        val sections = mutableListOf<GfrSection>()

        // A null name marks lines seen before any header; they become the "Preamble" section.
        var currentSectionName: String? = null
        var currentBlocks = mutableListOf<GfrContentBlock>()
        var sectionIndex = 0

        fun flushSection() {
            // A section with no blocks is skipped without advancing sectionIndex, so ids stay
            // contiguous (section-0, section-1, …). A header directly followed by another header
            // therefore leaves no trace.
            if (currentBlocks.isNotEmpty()) {
                val type = if (currentSectionName == null) {
                    SectionType.Custom("Preamble")
                } else {
                    // The null branch is handled above, but a var captured by a local function
                    // cannot be smart-cast, hence !!.
                    mapSectionName(currentSectionName!!)
                }
                val section = GfrSection(
                    id = "section-$sectionIndex",
                    type = type,
                    blocks = currentBlocks.toList()
                )
                sections.add(section)
                // The log records the mapped type's display name, not the raw header text.
                preserved.add("Section: ${sectionDisplayName(type)}")
                sectionIndex++
                currentBlocks = mutableListOf()
            }
        }

        for (line in song.lines) {
            when (line) {
                is ChordProLine.SectionHeader -> {
                    // Flush the previous section before starting a new one
                    flushSection()
                    // The name is only remembered here; its section is emitted only if a later
                    // line adds a block.
                    currentSectionName = line.name
                }

                is ChordProLine.LyricLine -> {
                    val segments = line.segments.map { seg ->
                        GfrSegment(chord = seg.chord, lyric = seg.lyrics)
                    }
                    currentBlocks.add(GfrContentBlock.ChordLine(segments))
                }

                is ChordProLine.Comment -> {
                    currentBlocks.add(GfrContentBlock.Comment(line.text))
                }

                is ChordProLine.EmptyLine -> {
                    currentBlocks.add(GfrContentBlock.Empty)
                }
            }
        }

        // Flush the final section
        flushSection()

        return sections
    }

    /**
     * Maps a section name string to a [SectionType].
     * Uses case-insensitive keyword matching.
     */
    private fun mapSectionName(name: String): SectionType {
        val lower = name.lowercase()
        return when {
            // The first match wins, so this check must precede the chorus check, because
            // "pre-chorus" contains "chorus".
            lower.contains("pre-chorus") || lower.contains("pre chorus") || lower.contains("prechorus") -> SectionType.PreChorus
            lower.contains("chorus") || lower.contains("refrein") -> SectionType.Chorus
            lower.contains("verse") || lower.contains("vers") -> SectionType.Verse
            lower.contains("bridge") -> SectionType.Bridge
            lower.contains("intro") -> SectionType.Intro
            lower.contains("outro") -> SectionType.Outro
            lower.contains("solo") -> SectionType.Solo
            lower.contains("interlude") -> SectionType.Interlude
            // This is a substring test, so any name containing "tab" maps to Custom("Tab").
            lower.contains("tab") -> SectionType.Custom("Tab")
            else -> SectionType.Custom(name)
        }
    }

    /** Human-readable display name for a [SectionType] (used in preserved-constructs log). */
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
