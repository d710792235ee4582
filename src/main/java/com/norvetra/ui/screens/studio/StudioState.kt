/*
 * Describes the studio screen as loading, failed with a message, or ready with a full editing
 * snapshot. A ready state defaults to chord mode, six strings and no selected cell, and its song
 * may be null.
 */
package com.norvetra.ui.screens.studio

import com.norvetra.data.format.GfrDocument
import com.norvetra.data.model.Song

sealed class StudioState {
    data object Loading : StudioState()

    data class Ready(
        val song: Song?,
        val document: GfrDocument,
        val currentSectionIndex: Int,
        val sectionTexts: Map<String, String>,
        val canUndo: Boolean,
        val canRedo: Boolean,
        val transposeOffset: Int,
        val isDirty: Boolean,
        val activeTab: StudioTab,
        val editMode: EditMode = EditMode.CHORD,
        val tabStringCount: Int = 6,
        val selectedCell: TabCellPosition? = null
    ) : StudioState()

    data class Error(val message: String) : StudioState()
}
