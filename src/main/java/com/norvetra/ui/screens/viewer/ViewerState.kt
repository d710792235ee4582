package com.norvetra.ui.screens.viewer

import android.net.Uri
import com.norvetra.data.model.Song

/** State of the PDF and ChordPro viewers; [GfrViewerState] is its GFR sibling. */
sealed class ViewerState {
    object Loading : ViewerState()
    data class Ready(val song: Song, val uri: Uri) : ViewerState()
    /** The song's file can no longer be read: its permission was revoked. */
    data class PermissionRevoked(val songId: String) : ViewerState()
    data class Error(val message: String) : ViewerState()
}
