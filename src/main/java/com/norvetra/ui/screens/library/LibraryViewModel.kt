/*
 * Backs the song library screen. It exposes the view mode, search text, a one-shot user message
 * and three song lists as StateFlows built from the repositories. User actions launch coroutines
 * in viewModelScope that delegate to SongRepository. Imports report duplicates and errors through
 * userMessage, which the UI clears with clearUserMessage. New .gfr charts go through an overload
 * of createNewGfrSong with a SongInserter that builds the Song row, and instances come from
 * Factory using the application's repositories.
 */
package com.norvetra.ui.screens.library

import android.app.Application
import android.content.ContentResolver
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.norvetra.NorveTraApplication
import com.norvetra.R
import com.norvetra.data.model.FileType
import com.norvetra.data.model.Song
import com.norvetra.data.repository.GfrRepository
import com.norvetra.data.repository.SetlistRepository
import com.norvetra.data.repository.SongRepository
import com.norvetra.ui.theme.DisplayPreferencesManager
import com.norvetra.ui.theme.LibraryViewMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class LibraryViewModel(
    private val songRepository: SongRepository,
    private val setlistRepository: SetlistRepository,
    private val displayPreferencesManager: DisplayPreferencesManager,
    private val gfrRepository: GfrRepository,
    private val application: Application
) : ViewModel() {
    /**
     * Starts at ALL_SONGS until init loads the persisted mode. setViewMode changes only this
     * in-memory value.
     */
    private val _viewMode = MutableStateFlow(LibraryViewMode.ALL_SONGS)
    val viewMode: StateFlow<LibraryViewMode> = _viewMode
    
    // Initialize view mode from persisted preferences
    init {
        viewModelScope.launch {
            // Only the first emission is read, so later preference changes are not followed here.
            // A setViewMode call made before this read finishes is overwritten by the persisted
            // mode.
            displayPreferencesManager.libraryViewModeFlow.first().let { persistedMode ->
                _viewMode.value = persistedMode
            }
        }
    }
    
    /**
     * The empty initial query counts as blank, so songs first follows getAllSongs.
     */
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery
    
    /**
     * Null means no message is pending. A StateFlow keeps only the latest value, so a new message
     * replaces one that has not been shown yet. Setting the same text twice in a row does not emit
     * again.
     */
    private val _userMessage = MutableStateFlow<String?>(null)
    val userMessage: StateFlow<String?> = _userMessage
    
    fun clearUserMessage() { _userMessage.value = null }

    fun setViewMode(mode: LibraryViewMode) { _viewMode.value = mode }
    
    // Songs list: all songs for a blank query, otherwise search results.
    // flatMapLatest switches to the newest query's flow.
    val songs: StateFlow<List<Song>> = _searchQuery
        .flatMapLatest { query ->
            if (query.isBlank()) {
                songRepository.getAllSongs()
            } else {
                songRepository.searchSongs(query)
            }
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )
    
    // Songs grouped by setlist
    val songsBySetlist: StateFlow<List<Pair<String, List<Song>>>> = setlistRepository
        .allSetlistsWithSongs
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )
    
    // Songs with conflicts
    val conflictSongs: StateFlow<List<Song>> = songRepository.getSongsWithConflicts()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )
    
    /**
     * Setting an equal string does not re-emit. A different string makes flatMapLatest cancel the
     * previous query's collection, so songs reflects only the newest query.
     */
    fun onSearchQueryChanged(query: String) {
        _searchQuery.value = query
    }
    
    // Import a song from a file URI
    fun importSong(uri: Uri, contentResolver: ContentResolver) {
        // Runs on Dispatchers.IO so reading the URI content and inserting the song stay off the
        // main thread.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val song = ImportHelper.createSongFromUri(uri, contentResolver)
                val result = songRepository.addSong(song)
                // Only a Duplicate result produces a message. Any other result finishes silently.
                if (result is SongRepository.AddSongResult.Duplicate) {
                    _userMessage.value = "\"${song.title}\" already imported"
                }
            } catch (e: Exception) {
                // If the exception has no message, the text reads "Import error: null".
                _userMessage.value = "Import error: ${e.message}"
                e.printStackTrace()
            }
        }
    }
    
    /** Returns the number of setlists this song is referenced in */
    suspend fun countSetlistsForSong(songId: String): Int = songRepository.countSetlistsForSong(songId)

    fun deleteSong(songId: String) {
        viewModelScope.launch {
            songRepository.deleteSong(songId)
        }
    }
    
    fun updateSong(song: Song) {
        viewModelScope.launch {
            songRepository.updateSong(song)
        }
    }

    /**
     * Resolve a conflict for [songId].
     * [keepLocal] chooses whether the local version is kept.
     */
    fun resolveConflict(songId: String, keepLocal: Boolean) {
        viewModelScope.launch {
            songRepository.resolveConflict(songId, keepLocal)
        }
    }

    /**
     * Creates a blank .gfr chart and returns the new song's ID.
     * A blank [title] falls back to the default title string resource.
     */
    suspend fun createNewGfrSong(title: String): String {
        // For example, a title of "   " is blank, so the chart gets the new_song_default_title
        // string instead.
        val resolvedTitle = title.ifBlank {
            application.getString(R.string.new_song_default_title)
        }
        return createNewGfrSong(
            title       = resolvedTitle,
            gfrRepository = gfrRepository,
            songInserter  = object : SongInserter {
                // Returns true whatever songRepository.addSong reports, including a duplicate.
                override suspend fun addSong(songId: String, title: String): Boolean {
                    val gfrFile = gfrRepository.fileForSong(songId)
                    // The song's URI is a file URI for the path gfrRepository.fileForSong gives
                    // for this id, and FileType.GFR marks it as a chart. The two timestamps come
                    // from separate clock reads, so they can differ by a millisecond.
                    val song = Song(
                        songId,
                        title,
                        "",
                        null,
                        null,
                        emptyList(),
                        Uri.fromFile(gfrFile),
                        FileType.GFR,
                        System.currentTimeMillis(),
                        System.currentTimeMillis(),
                        null
                    )
                    songRepository.addSong(song)
                    return true
                }
            }
        )
    }

    companion object {
        /**
         * The initializer reads the Application from the creation extras and takes every
         * dependency from it, so the screen needs no arguments to obtain this ViewModel.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // Throws ClassCastException if the application is not a NorveTraApplication.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as NorveTraApplication
                LibraryViewModel(
                    songRepository = app.songRepository,
                    setlistRepository = app.setlistRepository,
                    displayPreferencesManager = app.displayPreferencesManager,
                    gfrRepository = app.gfrRepository,
                    application = app
                )
            }
        }
    }
}
