/*
 * Checks the two tab importers. AsciiTabImporter reads section headers, chord lines over lyrics,
 * and tab lines into measures and columns; GuitarProImporter reads a zipped GPIF score into
 * metadata, sections and notes. In the ASCII tests, each tab measure is split at "|" and notes
 * that share a character position form one column. Strings are numbered from 1 at the top line,
 * and the letter names decide whether the track is guitar or bass. The Guitar Pro test also covers
 * its two failures: a Guitar Pro 5 binary header and a zip without score.gpif.
 */
package com.norvetra.util.importer

import com.norvetra.data.format.GfrContentBlock
import com.norvetra.data.format.GfrSegment
import com.norvetra.data.format.SectionType
import com.norvetra.data.format.TabColumn
import com.norvetra.data.format.TabNote
import com.norvetra.data.format.Technique
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TabImportTest {

    /**
     * A verse header, one chord line over a lyric, and two measures of six-string tab using
     * hammer-on, bend, vibrato and slide marks.
     */
    @Test fun asciiGuitarTabAlignsColumnsAndReadsTechniques() {
        val text = """
            [Verse]
            C     G
            Hello world
            e|-------|-0---|
            B|----1--|-----|
            G|-5h-7--|-----|
            D|-12b---|-----|
            A|-3~----|-----|
            E|-------|-2/-4|
        """.trimIndent()
        val result = AsciiTabImporter().import(text) as ImportResult.Success
        val track = result.document.tracks.single()
        assertEquals("guitar", track.role)
        val section = track.sections.single()
        assertEquals(SectionType.Verse, section.type)
        // C sits at column 0 and G at column 6, so "Hello world" splits after "Hello ".
        assertEquals(GfrContentBlock.ChordLine(listOf(GfrSegment("C", "Hello "), GfrSegment("G", "world"))), section.blocks[0])
        val measures = (section.blocks[1] as GfrContentBlock.TabLine).measures
        // In the first measure, the notes starting at position 1 (5h, 12b, 3~) form one column and
        // those at position 4 form the next; the two-digit 12 counts as one note.
        assertEquals(
            listOf(
                TabColumn(mapOf(3 to TabNote(5, Technique.HAMMER_ON), 4 to TabNote(12, Technique.BEND), 5 to TabNote(3))),
                TabColumn(mapOf(2 to TabNote(1), 3 to TabNote(7))),
            ),
            measures[0].columns
        )
        // In the second measure, the E string's "2/" gives fret 2 with a slide in the same column
        // as the top string's 0, and its later 4 forms its own column.
        assertEquals(
            listOf(TabColumn(mapOf(1 to TabNote(0), 6 to TabNote(2, Technique.SLIDE))), TabColumn(mapOf(6 to TabNote(4)))),
            measures[1].columns
        )
        // The vibrato mark is reported as dropped, while its note is kept as fret 3 with no
        // technique.
        assertEquals(listOf("Vibrato notation (~)"), result.dropped)
        assertEquals(listOf("Section: Verse", "1 tab block(s)", "1 chord-lyric line(s)"), result.preserved)
    }

    @Test fun asciiChordLinesKeepWholeChordNamesAndLyricsPastTheLastChord() {
        // A chord's whole name is kept even when its column falls inside a lyric word: Dmin at
        // column 7 splits "Slow day" into "Slow da" and "y".
        val text = "Fmaj7  Dmin\nSlow day\n        G\nHey"
        val blocks = (AsciiTabImporter().import(text) as ImportResult.Success).document.tracks.single().sections.single().blocks
        assertEquals(
            listOf(
                GfrContentBlock.ChordLine(listOf(GfrSegment("Fmaj7", "Slow da"), GfrSegment("Dmin", "y"))),
                GfrContentBlock.ChordLine(listOf(GfrSegment(null, "Hey"), GfrSegment("G", ""))),
            ),
            blocks
        )
    }

    @Test fun asciiBassTabMakesABassTrack() {
        // Four lines named G, D, A and E make a bass track. Numbering from the top, the E string's
        // 3 at position 1 comes first, then G's 2 and A's 0 at position 3.
        val result = AsciiTabImporter().import("G|---2-|\nD|-----|\nA|---0-|\nE|-3---|") as ImportResult.Success
        val track = result.document.tracks.single()
        assertEquals("bass", track.role)
        val column = (track.sections.single().blocks.single() as GfrContentBlock.TabLine).measures.single().columns
        assertEquals(listOf(TabColumn(mapOf(4 to TabNote(3))), TabColumn(mapOf(1 to TabNote(2), 3 to TabNote(0)))), column)
    }

    @Test fun guitarProArchiveGivesMetadataSectionsAndNotes() {
        // The score sets title and artist, a tempo automation "132 2" whose first number becomes
        // bpm, two master-bar sections, and three notes whose GPIF string numbers start at 0.
        val gpif = """
            <GPIF><Score><Title><![CDATA[Night Drive]]></Title><Artist>Lumen</Artist></Score>
            <MasterTrack><Automations><Automation><Type>Tempo</Type><Value>132 2</Value></Automation></Automations></MasterTrack>
            <MasterBars><MasterBar><Section><Letter>A</Letter><Text>Intro</Text></Section></MasterBar>
            <MasterBar><Section><Text>Chorus</Text></Section></MasterBar></MasterBars>
            <Notes>
            <Note><Properties><Property name="String"><String>0</String></Property><Property name="Fret"><Fret>3</Fret></Property></Properties></Note>
            <Note><Properties><Property name="String"><String>5</String></Property><Property name="Fret"><Fret>0</Fret></Property></Properties></Note>
            <Note><Properties><Property name="String"><String>0</String></Property><Property name="Fret"><Fret>5</Fret></Property></Properties></Note>
            </Notes></GPIF>
        """.trimIndent()
        // The importer looks for the score at Content/score.gpif inside the zip.
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { it.putNextEntry(ZipEntry("Content/score.gpif")); it.write(gpif.toByteArray()) }
        }.toByteArray()

        val result = GuitarProImporter().import(ByteArrayInputStream(zip)) as ImportResult.Success
        val doc = result.document
        assertEquals("Night Drive", doc.title)
        assertEquals("Lumen", doc.artist)
        assertEquals(132, doc.bpm)
        val sections = doc.tracks.single().sections
        assertEquals(listOf(SectionType.Intro, SectionType.Chorus), sections.map { it.type })
        // A note on a string already played in the column starts the next column.
        val columns = (sections[0].blocks.single() as GfrContentBlock.TabLine).measures.single().columns
        // GPIF string 0 becomes string 1 and string 5 becomes string 6; the third note is on
        // string 1 again, so it opens a second column with fret 5.
        assertEquals(listOf(mapOf(1 to TabNote(3), 6 to TabNote(0)), mapOf(1 to TabNote(5))), columns.map { it.notes })
        // All three notes land in the first section, leaving the Chorus section with no blocks.
        assertTrue(sections[1].blocks.isEmpty())
        assertTrue("Lyrics" in result.dropped)

        // A stream with this text header is rejected with a reason naming the Guitar Pro 5 binary
        // format.
        val gp5 = GuitarProImporter().import(ByteArrayInputStream("FICHIER GUITAR PRO v5".toByteArray()))
        assertTrue((gp5 as ImportResult.Failure).reason.startsWith("Guitar Pro 5 binary format"))
        // A zip that holds only another entry must fail with "score.gpif not found".
        val empty = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { it.putNextEntry(ZipEntry("other.txt")); it.write(1) }
        }.toByteArray()
        assertTrue((GuitarProImporter().import(ByteArrayInputStream(empty)) as ImportResult.Failure).reason.startsWith("score.gpif not found"))
    }
}
