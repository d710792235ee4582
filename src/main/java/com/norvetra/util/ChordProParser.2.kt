package com.norvetra.util

import com.norvetra.data.model.ChordProLine
import com.norvetra.data.model.ChordProSong
import com.norvetra.data.model.MarkerType
import com.norvetra.data.model.SongStructureMarker

/**
 * Extension: extract structure markers from a parsed song.
 */

fun ChordProSong.extractMarkers(): List<SongStructureMarker> {
    val markers = mutableListOf<SongStructureMarker>()
    lines.forEachIndexed { index, line ->
        if (line is ChordProLine.SectionHeader) {
            val name = line.name
            // The first matching branch wins, so a header naming both a chorus and a verse becomes
            // CHORUS. Matching is by substring, so "Pre-Chorus" also maps to CHORUS.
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
                MarkerType.OTHER -> line.name.uppercase()
            }
            // The index is the header's position in lines, which counts every line kind and not
            // just headers.
            markers.add(SongStructureMarker(label, index, type))
        }
    }
    return markers
}
