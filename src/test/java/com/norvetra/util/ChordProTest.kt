/*
 * Checks ChordPro text three ways: converting a whole song into a single-track GFR document with
 * its import report, the parser's handling of directives, section starts and markers, and the
 * bracket-line helpers that turn "[G]text" into segments and back. The fixture song mixes metadata
 * directives, a chord line before any section, a chorus with a comment, and a verse that is never
 * closed.
 */
package com.norvetra.util

import com.norvetra.data.format.GfrContentBlock
import com.norvetra.data.format.GfrSection
import com.norvetra.data.format.GfrSegment
import com.norvetra.data.format.SectionType
import com.norvetra.data.model.ChordLyricSegment
import com.norvetra.data.model.ChordProLine
import com.norvetra.data.model.MarkerType
import com.norvetra.data.model.SongStructureMarker
import com.norvetra.util.importer.ChordProToGfrConverter
import com.norvetra.util.importer.ImportResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChordProTest {
    /**
     * {tempo: fast} is not a number, and {start_of_verse} has no matching end, so the verse runs
     * to the end of the text.
     */
    private val song = """
        {title: Harbour Lights}
        {subtitle: The Tide}
        {artist: Mara Venn}
        {key: G}
        {capo: 2}
        {tempo: fast}
        [G]Out on the [D/F#]water
        {soc}
        [C]Sing it [G]loud
        {c: Repeat twice}
        {eoc}
        {start_of_verse}
        Plain words here
    """.trimIndent()

    @Test fun converterBuildsSectionsChordLinesAndReport() {
        val result = ChordProToGfrConverter().import(song) as ImportResult.Success
        val doc = result.document
        assertEquals("Harbour Lights", doc.title)
        assertEquals("Mara Venn", doc.artist)
        assertEquals(2, doc.capo)
        // The non-numeric tempo leaves bpm null rather than failing the import.
        assertNull(doc.bpm)
        val sections = doc.tracks.single().sections
        // Lines before the first section start go into a section of type Custom("Preamble"); {eoc}
        // opens no section of its own.
        assertEquals(listOf(SectionType.Custom("Preamble"), SectionType.Chorus, SectionType.Verse), sections.map { it.type })
        assertEquals(
            GfrContentBlock.ChordLine(listOf(GfrSegment("G", "Out on the "), GfrSegment("D/F#", "water"))),
            sections[0].blocks.single()
        )
        assertEquals(GfrContentBlock.Comment("Repeat twice"), sections[1].blocks[1])
        // The report lists the sections first, then title, artist, key and capo; subtitle and
        // tempo are not listed.
        assertEquals(
            listOf("Section: Preamble", "Section: Chorus", "Section: Verse", "Title: Harbour Lights",
                "Artist: Mara Venn", "Key: G", "Capo: 2"),
            result.preserved
        )
        assertTrue(result.dropped.isEmpty())
        // Input that is only whitespace gives Failure.
        assertTrue(ChordProToGfrConverter().import("  \n") is ImportResult.Failure)
    }

    @Test fun parserDirectivesSectionsAndMarkers() {
        // Here {st:} fills artist, a bare {t} sets an empty title, {bpm:} sets tempo, and the
        // unknown directive makes no line.
        val parsed = ChordProParser.parse("{st: Sub}\n{t}\n{bpm: 96}\n{unknown: x}\n  Oh [C]my [G]love\n{sob}\n\n{soc}")
        assertEquals("Sub", parsed.artist)
        assertEquals("", parsed.title)
        assertEquals(96, parsed.tempo)
        // The leading spaces before "Oh" are dropped, and text before the first chord gets a null
        // chord.
        assertEquals(
            listOf(
                ChordProLine.LyricLine(listOf(ChordLyricSegment(null, "Oh "), ChordLyricSegment("C", "my "), ChordLyricSegment("G", "love"))),
                ChordProLine.SectionHeader("Bridge"),
                ChordProLine.EmptyLine,
                ChordProLine.SectionHeader("Refrein"),
            ),
            parsed.lines
        )
        // Each marker has the upper-cased header name, the header's index in lines (1 and 3) and
        // its type.
        assertEquals(
            listOf(SongStructureMarker("BRIDGE", 1, MarkerType.BRIDGE), SongStructureMarker("REFREIN", 3, MarkerType.CHORUS)),
            parsed.extractMarkers()
        )
    }

    @Test fun bracketTextRoundTripsThroughASection() {
        val segments = parseBracketLine("Hi [G]you [Am7]there")
        assertEquals(listOf(GfrSegment(null, "Hi "), GfrSegment("G", "you "), GfrSegment("Am7", "there")), segments)
        val section = GfrSection(
            "s", SectionType.Verse,
            listOf(GfrContentBlock.ChordLine(segments), GfrContentBlock.Empty, GfrContentBlock.ChordLine(parseBracketLine("no chords")))
        )
        // The Empty block writes nothing, and a chordless line comes back as plain text.
        assertEquals("Hi [G]you [Am7]there\nno chords", serializeSectionToText(section))
        // A blank line gives no segments.
        assertTrue(parseBracketLine("   ").isEmpty())
    }
}
