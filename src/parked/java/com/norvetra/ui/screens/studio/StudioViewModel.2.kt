package com.norvetra.ui.screens.studio

import com.norvetra.data.format.GfrContentBlock
import com.norvetra.data.format.GfrDocument
import com.norvetra.data.model.Song

/**
 * Syncs document metadata (BPM, title, artist) to the Song metadata.
 */
fun syncBpmFromDocument(song: Song, doc: GfrDocument): Song {
    // A null artist is stored as an empty string; title and BPM are copied unchanged.
    return song.copy(
        title = doc.title,
        artist = doc.artist ?: "",
        bpm = doc.bpm
    )
}

/**
 * Detect the initial edit mode based on the document content.
 * If the document contains tab blocks, use TAB mode. Otherwise, use CHORD mode.
 */
fun detectEditMode(document: GfrDocument): EditMode {
    // One tab line in any section of any track selects TAB; a document without tracks falls back
    // to CHORD.
    val hasTabBlocks = document.tracks.any { track ->
        track.sections.any { section ->
            section.blocks.any { it is GfrContentBlock.TabLine }
        }
    }
    return if (hasTabBlocks) EditMode.TAB else EditMode.CHORD
}
