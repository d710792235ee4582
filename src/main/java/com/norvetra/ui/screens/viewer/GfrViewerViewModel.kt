package com.norvetra.ui.screens.viewer

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.norvetra.NorveTraApplication
import com.norvetra.R
import com.norvetra.data.format.GfrTrack
import com.norvetra.data.repository.GfrRepository
import com.norvetra.data.repository.RoleRepository
import com.norvetra.data.repository.SongRepository

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class GfrViewerViewModel(
    private val songRepository: SongRepository,
    private val gfrRepository: GfrRepository,
    private val roleRepository: RoleRepository,
    private val application: Application
) : ViewModel() {

    private val _state = MutableStateFlow<GfrViewerState>(GfrViewerState.Loading)
    val state: StateFlow<GfrViewerState> = _state.asStateFlow()

    private var loadJob: Job? = null

    fun loadSong(songId: String) {
        // The previous song's collector ends first, so it can't overwrite the new song's state.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _state.value = GfrViewerState.Loading
            try {
                // Reload the song whenever the selected instrument role changes
                roleRepository.selectedRole.collect { role ->
                    val song = songRepository.getSongStream(songId).first()
                    if (song == null) {
                        _state.value = GfrViewerState.Error(
                            application.getString(R.string.error_song_not_found)
                        )
                        // This skips only the current emission; a later role change retries the
                        // lookup.
                        return@collect
                    }
                    val document = gfrRepository.load(song.fileUri)
                    val selectedTrack = selectTrack(document, role)
                    _state.value = GfrViewerState.Ready(
                        song = song,
                        document = document,
                        selectedTrack = selectedTrack
                    )
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // Any failure in the lookup or the load ends collection, so later role changes are
                // no longer observed. A message-less exception reports its class name.
                _state.value = GfrViewerState.Error(application.getString(R.string.error_cannot_load_file, e.message ?: e.javaClass.simpleName))
            }
        }
    }

    /**
     * Returns the number of strings for a track's tablature.
     * Uses the GFR tuning field length if it is between 4 and 8, otherwise falls back to role-based default.
     */
    fun stringCountForTrack(track: GfrTrack): Int {
        // Try to use the tuning field from the GFR file (e.g. "EADGBE" = 6, "EADG" = 4)
        val tuningLength = track.tuning?.length
        // Lengths 5, 7 and 8 are kept, but stringLabel labels them with the six-string set, so
        // strings beyond six show "?".
        if (tuningLength != null && tuningLength in 4..8) {
            return tuningLength
        }
        // Fallback: bass = 4, everything else = 6
        return when {
            // This is used when tuning is null or its length is outside 4..8, for example 9
            // characters.
            track.role.equals("bass", ignoreCase = true) -> 4
            else -> 6
        }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The application must be a NorveTraApplication, or this cast throws.
                val app = this[AndroidViewModelFactory.APPLICATION_KEY] as NorveTraApplication
                GfrViewerViewModel(
                    songRepository = app.songRepository,
                    gfrRepository = app.gfrRepository,
                    roleRepository = app.roleRepository,
                    application = app
                )
            }
        }
    }
}
