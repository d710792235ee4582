package com.norvetra.ui.theme

import com.norvetra.R

/**
 * View mode for the song library screen.
 */
enum class LibraryViewMode(val labelRes: Int) {
    /**
     * Adding a mode needs a matching string resource for its label.
     */
    ALL_SONGS(R.string.library_view_all_songs),
    BY_ARTIST(R.string.library_view_by_artist),
    BY_FOLDER(R.string.library_view_by_folder),
}
