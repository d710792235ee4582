package com.norvetra.ui.screens.viewer

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.norvetra.NorveTraApplication
import com.norvetra.R
import com.norvetra.data.local.entities.AnnotationEntity
import com.norvetra.data.repository.AnnotationRepository
import com.norvetra.data.repository.SongRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * ViewModel for the PDF Viewer screen.
 * Manages rendering state, annotation toolbar, and transposition.
 */
class PdfViewerViewModel(
    private val songRepository: SongRepository,
    private val annotationRepository: AnnotationRepository,
    private val application: Application
) : ViewModel() {

    // ── State ──

    private val _viewerState = MutableStateFlow<ViewerState>(ViewerState.Loading)
    val viewerState: StateFlow<ViewerState> = _viewerState.asStateFlow()

    private val _currentTool = MutableStateFlow(AnnotationTool.NONE)
    val currentTool: StateFlow<AnnotationTool> = _currentTool.asStateFlow()

    private val _currentColor = MutableStateFlow(Color.Black)
    val currentColor: StateFlow<Color> = _currentColor.asStateFlow()

    private val _annotations = MutableStateFlow<List<AnnotationEntity>>(emptyList())
    val annotations: StateFlow<List<AnnotationEntity>> = _annotations.asStateFlow()

    private val _showToolbar = MutableStateFlow(false)
    val showToolbar: StateFlow<Boolean> = _showToolbar.asStateFlow()

    private val _transpositionOffset = MutableStateFlow(0)
    val transpositionOffset: StateFlow<Int> = _transpositionOffset.asStateFlow()

    private var currentPageNumber: Int = 0

    private var annotationLoadJob: Job? = null

    private var songLoadJob: Job? = null

    // ── Toolbar Actions ──

    fun toggleToolbar() {
        _showToolbar.value = !_showToolbar.value
    }

    fun setTool(tool: AnnotationTool) {
        _currentTool.value = tool
    }

    fun setColor(color: Color) {
        _currentColor.value = color
    }

    fun setCurrentPage(pageNumber: Int) {
        // Cancelling the previous page's collector first stops a late emission for the old page
        // from overwriting the list for the new one.
        annotationLoadJob?.cancel()
        currentPageNumber = pageNumber
        // Load annotations for the new page
        val state = _viewerState.value
        // Before the song is Ready no query starts, and the annotation list keeps whatever it held
        // before.
        if (state is ViewerState.Ready) {
            annotationLoadJob = viewModelScope.launch {
                annotationRepository.getAnnotationsForPage(state.song.id, pageNumber).collect { annotations ->
                    _annotations.value = annotations
                }
            }
        }
    }

    /** Save a freehand drawing stroke as an annotation. */
    fun saveStroke(strokeData: ByteArray, brushColor: Long, brushSize: Float, brushType: String) {
        val state = _viewerState.value
        // The state is captured now, so the launched save uses the song id from call time even if
        // the state changes before it runs.
        if (state !is ViewerState.Ready) return
        viewModelScope.launch {
            val entity = AnnotationEntity(
                songId = state.song.id,
                pageNumber = currentPageNumber,
                strokeData = strokeData,
                brushColor = brushColor,
                brushSize = brushSize,
                brushType = brushType,
            )
            annotationRepository.saveAnnotation(entity)
        }
    }

    /** Undo the last stroke on the current page. */
    fun undoLastAnnotation() {
        val state = _viewerState.value
        if (state !is ViewerState.Ready) return
        viewModelScope.launch {
            // This reads the list as last emitted for the current page. An empty list does
            // nothing. The page's query has no order, so the newest stroke is the highest id.
            val current = _annotations.value
            if (current.isNotEmpty()) {
                val last = current.maxBy { it.id }
                annotationRepository.deleteAnnotation(last.id)
            }
        }
    }

    /** Erase the stroke under [point]: the newest one on the current page that passes within reach of it. */
    fun eraseAt(point: Offset) {
        val hit = _annotations.value.sortedByDescending { it.id }.firstOrNull { annotation ->
            val reach = annotation.brushSize / 2 + ERASER_RADIUS
            deserializePoints(annotation.strokeData).zipWithNext().any { (a, b) -> distanceToSegment(point, a, b) <= reach }
        } ?: return
        viewModelScope.launch { annotationRepository.deleteAnnotation(hit.id) }
    }

    /** Point the song at the file the user picked again after its read permission was revoked. */
    fun grantFile(songId: String, uri: Uri) {
        try {
            application.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (_: SecurityException) {
            // Not every provider supports persistable permissions.
        }
        viewModelScope.launch {
            val song = songRepository.getSongStream(songId).first() ?: return@launch
            songRepository.updateSong(song.copy(fileUri = uri))
        }
    }

    /** Clear all strokes on the current page. */
    fun clearPageAnnotations() {
        val state = _viewerState.value
        if (state !is ViewerState.Ready) return
        viewModelScope.launch {
            annotationRepository.clearPageAnnotations(state.song.id, currentPageNumber)
        }
    }

    // ── Transposition ──

    fun adjustTransposition(delta: Int) {
        // The offset is not bounded. For example, 0 with a delta of -1 gives -1. It is always
        // updated locally but only persisted once the song is Ready.
        val newOffset = _transpositionOffset.value + delta
        _transpositionOffset.value = newOffset
        val state = _viewerState.value
        if (state is ViewerState.Ready) {
            viewModelScope.launch {
                songRepository.updateTransposition(state.song.id, newOffset)
            }
        }
    }

    // ── Song Loading ──

    /**
     * Loads the song and keeps the viewer state in sync with it.
     *
     * @param songId The ID of the song to load.
     */
    fun loadSong(songId: String) {
        // The previous song's collector ends first, so it can't overwrite the new song's state.
        songLoadJob?.cancel()
        songLoadJob = viewModelScope.launch {
            _viewerState.value = ViewerState.Loading
            // Collection keeps running, so every new emission of the song re-checks file access
            // and can move the state between Ready, PermissionRevoked and Error.
            songRepository.getSongStream(songId).collect { song ->
                if (song == null) {
                    _viewerState.value = ViewerState.Error(
                        application.getString(R.string.error_song_not_found)
                    )
                    return@collect
                }
                // Check URI accessibility
                try {
                    // The descriptor is opened only to check read access, and use closes it again.
                    val fd = application.contentResolver.openFileDescriptor(song.fileUri, "r")
                    if (fd == null) {
                        _viewerState.value = ViewerState.PermissionRevoked(songId)
                        return@collect
                    }
                    fd.use {
                        // URI is accessible
                        _viewerState.value = ViewerState.Ready(song, song.fileUri)
                        // Each emission resets the offset from the stored song, with null treated
                        // as 0.
                        _transpositionOffset.value = song.transpositionOffset ?: 0
                    }
                } catch (e: SecurityException) {
                    _viewerState.value = ViewerState.PermissionRevoked(songId)
                } catch (e: Exception) {
                    _viewerState.value = ViewerState.Error(
                        application.getString(
                            R.string.error_file_not_accessible,
                            e.message ?: e.javaClass.simpleName,
                        )
                    )
                }
            }
        }
    }

    companion object {
        /** How far from a stroke's edge, in pixels, the eraser still hits it. */
        private const val ERASER_RADIUS = 16f

        private fun distanceToSegment(p: Offset, a: Offset, b: Offset): Float {
            val ab = b - a
            val lengthSquared = ab.x * ab.x + ab.y * ab.y
            val t = if (lengthSquared == 0f) 0f else (((p.x - a.x) * ab.x + (p.y - a.y) * ab.y) / lengthSquared).coerceIn(0f, 1f)
            return (p - (a + ab * t)).getDistance()
        }

        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // This cast fails with ClassCastException unless the application is a
                // NorveTraApplication.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as NorveTraApplication
                PdfViewerViewModel(
                    songRepository = app.songRepository,
                    annotationRepository = app.annotationRepository,
                    application = app,
                )
            }
        }
    }
}
