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
import com.norvetra.data.format.GfrContentBlock
import com.norvetra.data.format.GfrDocument
import com.norvetra.data.format.GfrTrack
import com.norvetra.data.format.Technique
import com.norvetra.data.model.InstrumentRole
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
    return (1..stringCount).map { stringNum ->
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
}

fun selectTrack(doc: GfrDocument, role: InstrumentRole?): GfrTrack? {
    return when (role) {
        // An empty track list gives null.
        null -> doc.tracks.firstOrNull()
        else -> doc.tracks.firstOrNull { it.role.equals(role.name, ignoreCase = true) }
    }
}
