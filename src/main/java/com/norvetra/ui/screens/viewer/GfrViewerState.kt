/*
 * Models the viewer screen as exactly one of three states: loading, a loaded song with its
 * document, or an error message.
 */
package com.norvetra.ui.screens.viewer

import com.norvetra.data.format.GfrDocument
import com.norvetra.data.format.GfrTrack
import com.norvetra.data.model.Song

sealed class GfrViewerState {
    object Loading : GfrViewerState()
    /**
     * selectedTrack is null when the document has no tracks or none matches the selected role.
     */
    data class Ready(
        val song: Song,
        val document: GfrDocument,
        val selectedTrack: GfrTrack?
    ) : GfrViewerState()
    data class Error(val message: String) : GfrViewerState()
}
