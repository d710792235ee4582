@file:JvmName("GfrViewerViewModelKt")

package com.norvetra.ui.screens.viewer

import com.norvetra.data.format.GfrContentBlock
import com.norvetra.data.format.GfrDocument
import com.norvetra.data.format.GfrTrack
import com.norvetra.data.format.Technique
import com.norvetra.data.model.InstrumentRole

/**
 * Get the label of a 1-based string number for display (high to low), from
 * ["G","D","A","E"] for 4 strings or ["e","B","G","D","A","E"] otherwise; "?" if out of range
 */
fun stringLabel(stringNum: Int, total: Int): String {
    val labels6 = listOf("e", "B", "G", "D", "A", "E")
    val labels4 = listOf("G", "D", "A", "E")
    val labels = if (total == 4) labels4 else labels6
    val idx = stringNum - 1
    // String 1 is the highest. Any total other than 4 uses the six labels.
    return if (idx in labels.indices) labels[idx] else "?"
}

/**
 * Get technique symbol for display
 */
fun Technique.symbol(): String = when (this) {
    Technique.HAMMER_ON -> "h"
    Technique.PULL_OFF -> "p"
    Technique.SLIDE -> "/"
    Technique.BEND -> "b"
}

/**
 * This counts by role only. Inside GfrViewerViewModel, calls resolve to its member, which also
 * checks tuning.
 */
fun stringCountForTrack(track: GfrTrack): Int {
    return when {
        track.role.equals("bass", ignoreCase = true) -> 4
        else -> 6
    }
}

/**
 * Build tab line(s) from a TabLine block - one row per string
 */
fun buildTabRows(
    block: GfrContentBlock.TabLine,
    stringCount: Int
): List<String> {
    val rows = (1..stringCount).map { stringNum ->
        val label = stringLabel(stringNum, stringCount)
        val sb = StringBuilder(label).append("|")
        for (measure in block.measures) {
            for (column in measure.columns) {
                // Notes are keyed by 1-based string number. A missing key prints "---".
                val note = column.notes[stringNum]
                // Cells are padded to three characters, "h5" becomes "h5-". Longer values are not
                // cut and shift later columns.
                val part = if (note != null) {
                    val tech = note.technique?.symbol() ?: ""
                    "$tech${note.fret}".padEnd(3, '-')
                } else {
                    "---"
                }
                sb.append(part)
            }
            // For two measures of two columns, string 1 becomes "e|0-----|---2--|".
            sb.append("|")
        }
        sb.toString()
    }
    return rows
}

fun selectTrack(doc: GfrDocument, role: InstrumentRole?): GfrTrack? {
    return when (role) {
        // An empty track list gives null.
        null -> doc.tracks.firstOrNull()
        else -> doc.tracks.firstOrNull { it.role.equals(role.name, ignoreCase = true) }
    }
}
