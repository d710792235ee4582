package com.norvetra.util

import com.norvetra.data.model.ChordLyricSegment
import com.norvetra.data.model.ChordProLine
import com.norvetra.data.model.ChordProSong

/**
 * Transposes chords up or down by semitones.
 * Outputs sharps when transposing up and flats when transposing down.
 */
object ChordTransposer {

    private val SHARP_SCALE = listOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
    private val FLAT_SCALE  = listOf("C", "Db", "D", "Eb", "E", "F", "Gb", "G", "Ab", "A", "Bb", "B")

    // Root letter, optional accidental, then the rest of the chord
    private val chordRootRegex = Regex("""^([A-G])(#{1,2}|b{1,2})?(.*)$""")

    /**
     * Transposes a single chord string by [semitones].
     * @param chord The chord string, e.g. "Am7", "C#maj7", "Bb/D"
     * @param semitones Positive = up, negative = down
     */
    fun transpose(chord: String, semitones: Int): String {
        // Empty input gives an empty string.
        if (chord.isEmpty()) return ""
        // A zero shift returns the input untouched, even if it is not a chord.
        if (semitones == 0) return chord

        // Handle slash chords (e.g. "G/B")
        if (chord.contains("/")) {
            // Only the first two parts are used, so text after a second slash is not kept. A
            // missing bass, as in "G/", stays empty because an empty note has no regex match.
            val parts = chord.split("/")
            val root = transposeNote(parts[0], semitones)
            val bass = transposeNote(parts[1], semitones)
            return "$root/$bass"
        }

        return transposeNote(chord, semitones)
    }

    private fun transposeNote(note: String, semitones: Int): String {
        val match = chordRootRegex.find(note) ?: return note
        val root = match.groupValues[1]
        val accidental = match.groupValues[2]
        val suffix = match.groupValues[3]

        // Normalise to sharp-based index for lookup
        val normalised = normalizeRoot(root, accidental)
        val idx = SHARP_SCALE.indexOf(normalised)
        if (idx == -1) return note

        // Kotlin's % keeps the sign of the dividend, so 12 is added before the second modulo. For
        // example, C (0) down 3 gives -3 % 12 = -3, then (-3 + 12) % 12 = 9, which is A.
        val newIdx = ((idx + semitones) % 12 + 12) % 12

        // Prefer flat notation for downward transposition
        val scale = if (semitones < 0) FLAT_SCALE else SHARP_SCALE
        // The input's spelling is not kept; the output spelling depends only on direction. Bb (10)
        // up 2 gives C, and Bb down 2 gives Ab.
        val newRoot = scale[newIdx]

        return "$newRoot$suffix"
    }

    private fun normalizeRoot(root: String, accidental: String): String {
        val baseIdx = when (root[0]) {
            'C' -> 0; 'D' -> 2; 'E' -> 4; 'F' -> 5
            'G' -> 7; 'A' -> 9; 'B' -> 11
            else -> return root + accidental
        }
        val accOffset = when (accidental) {
            "#" -> 1; "b" -> -1
            "##" -> 2; "bb" -> -2
            else -> 0
        }
        // Accidentals may wrap past the octave. B# is 11 + 1 = 12, which becomes 0 (C), and Cb is
        // -1, which becomes 11 (B).
        val idx = ((baseIdx + accOffset) % 12 + 12) % 12
        return SHARP_SCALE[idx]
    }

    /**
     * Transposes all chords in the entire song.
     */
    fun transposeSong(song: ChordProSong, semitones: Int): ChordProSong {
        // For zero, the same instance is returned rather than a new song.
        if (semitones == 0) return song
        val newLines = song.lines.map { line ->
            when (line) {
                is ChordProLine.LyricLine -> {
                    val newSegments = line.segments.map { seg ->
                        ChordLyricSegment(seg.chord?.let { transpose(it, semitones) }, seg.lyrics)
                    }
                    ChordProLine.LyricLine(newSegments)
                }
                is ChordProLine.Comment,
                is ChordProLine.SectionHeader,
                is ChordProLine.EmptyLine -> line
            }
        }
        // Capo and tempo stay as they are; the key moves with the chords.
        return song.copy(lines = newLines, key = song.key?.let { transpose(it, semitones) })
    }
}
