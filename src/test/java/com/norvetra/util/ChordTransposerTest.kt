/*
 * Checks single chord names and whole parsed songs: upward steps use sharps, downward steps use
 * flats, both notes of a slash chord move, and text that is not a chord, metadata other than key,
 * and comment text stay as they are.
 */
package com.norvetra.util

import com.norvetra.data.model.ChordLyricSegment
import com.norvetra.data.model.ChordProLine
import org.junit.Assert.assertEquals
import org.junit.Test

class ChordTransposerTest {
    @Test fun upUsesSharpsDownUsesFlatsAndSlashChordsMoveBothNotes() {
        assertEquals("C#m7", ChordTransposer.transpose("Cm7", 1))
        assertEquals("Ab", ChordTransposer.transpose("Bb", -2))
        assertEquals("A/C#", ChordTransposer.transpose("G/B", 2))
        // B# is C, and twelve steps is a full octave, so the result is written plainly as C.
        assertEquals("C", ChordTransposer.transpose("B#", 12))
        assertEquals("N.C.", ChordTransposer.transpose("N.C.", 3))
    }

    @Test fun transposeSongMovesEveryChordAndKeepsTheRest() {
        // Down 3 steps: the key G becomes E, and Em/B becomes Dbm/Ab with flats; the [G] inside
        // the comment is left alone.
        val song = ChordProParser.parse("{title: T}\n{key: G}\n{capo: 2}\n{tempo: 96}\n{soc}\n[G]Hey [Em/B]you\n{c: [G] stays}")
        val moved = ChordTransposer.transposeSong(song, -3)
        assertEquals(listOf<Any?>("T", "E", 2, 96), listOf(moved.title, moved.key, moved.capo, moved.tempo))
        assertEquals(
            listOf(
                ChordProLine.SectionHeader("Refrein"),
                ChordProLine.LyricLine(listOf(ChordLyricSegment("E", "Hey "), ChordLyricSegment("Dbm/Ab", "you"))),
                ChordProLine.Comment("[G] stays"),
            ),
            moved.lines
        )
    }
}
