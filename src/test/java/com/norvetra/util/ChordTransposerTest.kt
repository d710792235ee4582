package com.norvetra.util

import org.junit.Assert.assertEquals
import org.junit.Test

class ChordTransposerTest {
    @Test fun upUsesSharpsDownUsesFlatsAndSlashChordsMoveBothNotes() {
        assertEquals("C#m7", ChordTransposer.transpose("Cm7", 1))
        assertEquals("Ab", ChordTransposer.transpose("Bb", -2))
        assertEquals("A/C#", ChordTransposer.transpose("G/B", 2))
        assertEquals("C", ChordTransposer.transpose("B#", 12))
        assertEquals("N.C.", ChordTransposer.transpose("N.C.", 3))
    }
}
