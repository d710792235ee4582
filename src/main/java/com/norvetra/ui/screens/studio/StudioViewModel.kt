package com.norvetra.ui.screens.studio

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.norvetra.NorveTraApplication
import com.norvetra.data.format.GfrContentBlock
import com.norvetra.data.format.GfrDocument
import com.norvetra.data.format.GfrSection
import com.norvetra.data.format.GfrTrack
import com.norvetra.data.format.SectionType
import com.norvetra.data.format.TabColumn
import com.norvetra.data.format.TabMeasure
import com.norvetra.data.format.TabNote
import com.norvetra.data.format.Technique
import com.norvetra.data.model.Song
import com.norvetra.data.repository.GfrRepository
import com.norvetra.data.repository.SongRepository
import com.norvetra.ui.screens.viewer.stringCountForTrack
import com.norvetra.util.parseBracketLine
import com.norvetra.util.serializeSectionToText
import com.norvetra.util.ChordTransposer
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class StudioViewModel(
    private val songId: String,
    private val gfrRepository: GfrRepository,
    private val songRepository: SongRepository? = null,
    // Optional scope; null means viewModelScope is used.
    private val scope: CoroutineScope? = null,
) : ViewModel() {

    /**
     * Launched work lives in the supplied scope if one was given; otherwise it is cancelled when
     * the ViewModel is cleared.
     */
    private val coroutineScope: CoroutineScope
        get() = scope ?: viewModelScope

    private val _uiState = MutableStateFlow<StudioState>(StudioState.Loading)
    val uiState: StateFlow<StudioState> = _uiState.asStateFlow()

    /**
     * Snapshots beyond 50 entries are dropped by UndoStack.
     */
    private val undoStack = UndoStack(maxSize = 50)
    // Per-section debounced snapshot jobs for undo recording during typing.
    private val snapshotJobs = mutableMapOf<String, Job>()
    // Auto-save debounce job; cancelled and rescheduled on every mutation.
    private var autoSaveJob: Job? = null
    // Last document that was loaded or saved; written back by discardChanges.
    private var lastExplicitlySavedDocument: GfrDocument? = null

    /** Loads the song's document in the background. */
    fun loadSong() {
        coroutineScope.launch { loadSongSuspend() }
    }

    /** Suspending variant of [loadSong]. */
    suspend fun loadSongSuspend() {
        try {
            val file = gfrRepository.fileForSong(songId)
            val rawDoc = gfrRepository.loadFromFile(file)
            // first() suspends until the song stream emits once. Without a song repository the
            // song stays null.
            val song = songRepository
                ?.getSongStream(songId)
                ?.first()

            // Must run before anything else reads the document, because addSection and
            // removeSection use tracks[0] and would throw on a document with no tracks.
            val document = ensureDefaultTrack(rawDoc)
            val sectionTexts = buildSectionTexts(document)
            val detectedMode = detectEditMode(document)
            val stringCount = document.tracks.firstOrNull()?.let { stringCountForTrack(it) } ?: 6

            lastExplicitlySavedDocument = document
            // The loaded document is the first undo entry, so undoing can return to the state as
            // loaded but never further back.
            undoStack.push(document)

            _uiState.value = StudioState.Ready(
                song = song,
                document = document,
                sectionTexts = sectionTexts,
                canUndo = undoStack.canUndo,
                canRedo = undoStack.canRedo,
                isDirty = false,
                activeTab = StudioTab.EDIT,
                editMode = detectedMode,
                tabStringCount = stringCount,
                currentSectionIndex = 0,
                transposeOffset = 0,
            )
        } catch (e: Exception) {
            // After an error the state is no longer Ready, so every edit method becomes a no-op
            // until a reload succeeds.
            _uiState.value = StudioState.Error(e.message ?: e.javaClass.simpleName)
        }
    }

    fun addSection(type: SectionType) {
        val current = readyOrReturn() ?: return
        val newSection = GfrSection(
            id = UUID.randomUUID().toString(),
            type = type,
            blocks = emptyList(),
        )
        // This indexes the first track directly, which relies on ensureDefaultTrack having run at
        // load; only the first track is edited, and the others are carried over unchanged through
        // drop(1).
        val track = current.document.tracks[0]
        val updatedTrack = track.copy(sections = track.sections + newSection)
        val updatedDoc = current.document.copy(
            tracks = listOf(updatedTrack) + current.document.tracks.drop(1),
        )
        undoStack.push(updatedDoc)
        _uiState.value = current.copy(
            document = updatedDoc,
            sectionTexts = current.sectionTexts + (newSection.id to ""),
            canUndo = undoStack.canUndo,
            canRedo = undoStack.canRedo,
            isDirty = true,
        )
        scheduleAutoSave()
    }

    fun updateMetadata(
        title: String,
        artist: String?,
        key: String?,
        bpm: Int?,
        capo: Int?,
    ) {
        val current = readyOrReturn() ?: return
        val updatedDoc = current.document.copy(
            title = title,
            artist = artist,
            key = key,
            bpm = bpm,
            capo = capo,
        )
        undoStack.push(updatedDoc)
        _uiState.value = current.copy(
            document = updatedDoc,
            canUndo = undoStack.canUndo,
            canRedo = undoStack.canRedo,
            isDirty = true,
        )
        scheduleAutoSave()
    }

    fun transpose(semitones: Int) {
        val ready = readyOrReturn() ?: return
        // Text still waiting for its undo snapshot is committed first, as its own undo entry.
        val pending = snapshotJobs.values.filter { it.isActive }.onEach { it.cancel() }
        val doc = commitSectionTexts(ready)
        if (pending.isNotEmpty()) undoStack.push(doc)

        val updatedTracks = doc.tracks.map { track ->
            track.copy(
                sections = track.sections.map { section ->
                    section.copy(
                        blocks = section.blocks.map { block ->
                            when (block) {
                                is GfrContentBlock.ChordLine -> block.copy(
                                    segments = block.segments.map { seg ->
                                        seg.chord?.let { chord ->
                                            seg.copy(chord = ChordTransposer.transpose(chord, semitones))
                                        } ?: seg
                                    },
                                )
                                else -> block // other blocks unchanged by transposition
                            }
                        },
                    )
                },
            )
        }

        val updatedDoc = doc.copy(tracks = updatedTracks)
        undoStack.push(updatedDoc)
        // Update sectionTexts to reflect the transposed chord names in the text view.
        val updatedSectionTexts = buildSectionTexts(updatedDoc)
        _uiState.value = ready.copy(
            document = updatedDoc,
            sectionTexts = updatedSectionTexts,
            canUndo = undoStack.canUndo,
            canRedo = undoStack.canRedo,
            transposeOffset = ready.transposeOffset + semitones,
            isDirty = true,
        )
        scheduleAutoSave()
    }

    fun undo() {
        val ready = readyOrReturn() ?: return
        val previous = undoStack.undo() ?: return
        // Undo and redo change neither dirty nor the auto-save schedule. The restored document is
        // only written by a later edit or an explicit save.
        _uiState.value = ready.copy(
            document = previous,
            sectionTexts = buildSectionTexts(previous),
            canUndo = undoStack.canUndo,
            canRedo = undoStack.canRedo,
            tabStringCount = previous.tracks.firstOrNull()?.let { stringCountForTrack(it) } ?: ready.tabStringCount,
        )
    }

    fun redo() {
        val ready = readyOrReturn() ?: return
        val restored = undoStack.redo() ?: return
        _uiState.value = ready.copy(
            document = restored,
            sectionTexts = buildSectionTexts(restored),
            canUndo = undoStack.canUndo,
            canRedo = undoStack.canRedo,
            tabStringCount = restored.tracks.firstOrNull()?.let { stringCountForTrack(it) } ?: ready.tabStringCount,
        )
    }

    fun save() {
        val current = readyOrReturn() ?: return
        coroutineScope.launch {
            try {
                val doc = commitSectionTexts(current)
                gfrRepository.saveToFile(songId, doc)
                lastExplicitlySavedDocument = doc
                // Sync the document's BPM to the Song metadata.
                if (songRepository != null && current.song != null) {
                    // The song is only updated when a repository exists and a song was loaded.
                    val updatedSong = syncMetadataFromDocument(current.song, doc)
                    songRepository.updateSong(updatedSong)
                }
                // The result is built from the state as it is after the write: an edit made
                // meanwhile stays, and stays dirty. Otherwise it replaces the document with the
                // committed one, resets transposeOffset to 0 and clears dirty. The undo stack is
                // left untouched.
                val latest = readyOrReturn() ?: current
                _uiState.value = if (commitSectionTexts(latest) != doc) latest
                else latest.copy(document = doc, transposeOffset = 0, isDirty = false)
            } catch (e: Exception) {
                _uiState.value = StudioState.Error(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    /** Stores the edited text of a section and schedules an undo snapshot and an auto-save. */
    fun onSectionTextChanged(sectionId: String, text: String) {
        val ready = readyOrReturn() ?: return
        _uiState.value = ready.copy(
            sectionTexts = ready.sectionTexts + (sectionId to text),
            isDirty = true,
        )
        // Record an undo snapshot 800ms after the last keystroke for this section.
        snapshotJobs[sectionId]?.cancel()
        // Each section has its own debounce timer, so typing in one section does not delay the
        // snapshot of another. The text is stored at once, but the document and the undo stack
        // only change once typing has paused for 800ms.
        snapshotJobs[sectionId] = coroutineScope.launch {
            delay(800)
            // State is re-read after the delay, so the rebuild picks up the latest texts of every
            // section, not just this one.
            val currentReady = readyOrReturn() ?: return@launch
            val newDoc = rebuildDocumentFromTexts(currentReady)
            undoStack.push(newDoc)
            _uiState.value = currentReady.copy(
                document = newDoc,
                canUndo = undoStack.canUndo,
                canRedo = undoStack.canRedo,
            )
        }
        scheduleAutoSave()
    }

    fun setActiveTab(tab: StudioTab) {
        val current = readyOrReturn() ?: return
        if (tab == StudioTab.PREVIEW) {
            // Force-commit all section texts to the document before showing the preview.
            val doc = commitSectionTexts(current)
            _uiState.value = current.copy(activeTab = tab, document = doc)
        } else {
            _uiState.value = current.copy(activeTab = tab)
        }
    }

    fun setCurrentSectionIndex(index: Int) {
        val current = readyOrReturn() ?: return
        _uiState.value = current.copy(currentSectionIndex = index)
    }

    /** Removes the section at [index] from the current track. No-op if index is out of bounds. */
    fun removeSection(index: Int) {
        val current = readyOrReturn() ?: return
        val track = current.document.tracks[0]
        if (index < 0 || index >= track.sections.size) return
        val removedId = track.sections[index].id
        val updatedSections = track.sections.toMutableList().also { it.removeAt(index) }
        val updatedTrack = track.copy(sections = updatedSections)
        val updatedDoc = current.document.copy(
            tracks = listOf(updatedTrack) + current.document.tracks.drop(1),
        )
        val updatedTexts = current.sectionTexts - removedId
        // Clamp currentSectionIndex to the new list size (handles removal of last section).
        val clampedIndex = if (updatedSections.isEmpty()) 0
        else minOf(current.currentSectionIndex, updatedSections.size - 1)
        undoStack.push(updatedDoc)
        _uiState.value = current.copy(
            document = updatedDoc,
            sectionTexts = updatedTexts,
            currentSectionIndex = clampedIndex,
            canUndo = undoStack.canUndo,
            canRedo = undoStack.canRedo,
            isDirty = true,
        )
        scheduleAutoSave()
    }

    // ── Tab editing ────────────────────────────────────────────────────────────

    /**
     * Sets the fret number on the note at [position].
     * If no note exists at that position yet, one is created (with no technique).
     */
    fun setFret(position: TabCellPosition, fret: Int) {
        // Frets outside 0..24 are ignored silently.
        if (fret !in 0..24) return
        val ready = readyOrReturn() ?: return
        // Any technique already on the note is kept when the fret changes.
        val newDoc = updateTabNote(ready.document, position) { existing ->
            TabNote(fret = fret, technique = existing?.technique)
        }
        undoStack.push(newDoc)
        _uiState.value = ready.copy(
            document = newDoc,
            canUndo = undoStack.canUndo,
            canRedo = undoStack.canRedo,
            isDirty = true,
        )
        scheduleAutoSave()
    }

    /** Applies or clears a playing technique on the note at [position]. No-op if no note exists. */
    fun setTechnique(position: TabCellPosition, technique: Technique?) {
        val ready = readyOrReturn() ?: return
        val newDoc = updateTabNote(ready.document, position) { existing ->
            existing?.copy(technique = technique)
        }
        undoStack.push(newDoc)
        _uiState.value = ready.copy(
            document = newDoc,
            canUndo = undoStack.canUndo,
            canRedo = undoStack.canRedo,
            isDirty = true,
        )
        scheduleAutoSave()
    }

    /**
     * Changes the track role, updating the header display and switching between
     * 6-string guitar and 4-string bass tab layouts.
     */
    fun setTrackRole(role: String) {
        val ready = readyOrReturn() ?: return
        val track = ready.document.tracks.firstOrNull() ?: return
        // "bass" in any letter case selects 4 strings; every other role selects 6.
        val newStringCount = if (role.equals("bass", ignoreCase = true)) 4 else 6
        val updatedDoc = ready.document.copy(
            tracks = listOf(track.copy(role = role)) + ready.document.tracks.drop(1),
        )
        undoStack.push(updatedDoc)
        _uiState.value = ready.copy(
            document = updatedDoc,
            canUndo = undoStack.canUndo,
            canRedo = undoStack.canRedo,
            tabStringCount = newStringCount,
            isDirty = true,
        )
        scheduleAutoSave()
    }

    /**
     * Appends an empty [GfrContentBlock.TabLine] with a single one-column measure to the
     * section at [sectionIndex] and clears the selected cell.
     */
    fun addTabBlock(sectionIndex: Int) {
        val ready = readyOrReturn() ?: return
        val track = ready.document.tracks.firstOrNull() ?: return
        val section = track.sections.getOrNull(sectionIndex) ?: return
        val newBlock = GfrContentBlock.TabLine(listOf(TabMeasure(columns = listOf(TabColumn(notes = emptyMap())))))
        val updatedSection = section.copy(blocks = section.blocks + newBlock)
        val updatedSections = track.sections.toMutableList().also { it[sectionIndex] = updatedSection }
        val updatedDoc = ready.document.copy(
            tracks = listOf(track.copy(sections = updatedSections)) + ready.document.tracks.drop(1),
        )
        undoStack.push(updatedDoc)
        _uiState.value = ready.copy(
            document = updatedDoc,
            canUndo = undoStack.canUndo,
            canRedo = undoStack.canRedo,
            isDirty = true,
            selectedCell = null,
        )
        scheduleAutoSave()
    }

    /**
     * Appends a measure of [columns] empty columns to the tab block at [blockIndex]
     * in the section at [sectionIndex], and clears the selected cell.
     */
    fun addMeasure(sectionIndex: Int, blockIndex: Int, columns: Int = 4) {
        val ready = readyOrReturn() ?: return
        val track = ready.document.tracks.firstOrNull() ?: return
        val section = track.sections.getOrNull(sectionIndex) ?: return
        val block = section.blocks.getOrNull(blockIndex) as? GfrContentBlock.TabLine ?: return
        // A zero count gives a measure with no columns. A negative count makes List throw
        // IllegalArgumentException.
        val newMeasure = TabMeasure(columns = List(columns) { TabColumn(notes = emptyMap()) })
        val updatedBlock = block.copy(measures = block.measures + newMeasure)
        val updatedBlocks = section.blocks.toMutableList().also { it[blockIndex] = updatedBlock }
        val updatedSection = section.copy(blocks = updatedBlocks)
        val updatedSections = track.sections.toMutableList().also { it[sectionIndex] = updatedSection }
        val updatedDoc = ready.document.copy(
            tracks = listOf(track.copy(sections = updatedSections)) + ready.document.tracks.drop(1),
        )
        undoStack.push(updatedDoc)
        _uiState.value = ready.copy(
            document = updatedDoc,
            canUndo = undoStack.canUndo,
            canRedo = undoStack.canRedo,
            isDirty = true,
            selectedCell = null,
        )
        scheduleAutoSave()
    }

    /**
     * Appends one empty column to the measure at [measureIndex] of the tab block at [blockIndex]
     * in the section at [sectionIndex], and clears the selected cell.
     */
    fun addColumn(sectionIndex: Int, blockIndex: Int, measureIndex: Int) {
        val ready = readyOrReturn() ?: return
        val track = ready.document.tracks.firstOrNull() ?: return
        val section = track.sections.getOrNull(sectionIndex) ?: return
        val block = section.blocks.getOrNull(blockIndex) as? GfrContentBlock.TabLine ?: return
        val measure = block.measures.getOrNull(measureIndex) ?: return
        val updatedMeasure = measure.copy(columns = measure.columns + TabColumn(notes = emptyMap()))
        val updatedMeasures = block.measures.toMutableList().also { it[measureIndex] = updatedMeasure }
        val updatedBlocks = section.blocks.toMutableList().also { it[blockIndex] = block.copy(measures = updatedMeasures) }
        val updatedSections = track.sections.toMutableList().also { it[sectionIndex] = section.copy(blocks = updatedBlocks) }
        val updatedDoc = ready.document.copy(
            tracks = listOf(track.copy(sections = updatedSections)) + ready.document.tracks.drop(1),
        )
        undoStack.push(updatedDoc)
        _uiState.value = ready.copy(
            document = updatedDoc,
            canUndo = undoStack.canUndo,
            canRedo = undoStack.canRedo,
            isDirty = true,
            selectedCell = null,
        )
        scheduleAutoSave()
    }

    /** Selects a cell in the tab grid, or deselects by passing null. */
    fun selectCell(position: TabCellPosition?) {
        val ready = readyOrReturn() ?: return
        _uiState.value = ready.copy(selectedCell = position)
    }

    /**
     * Applies [transform] to the TabNote at [pos] (or null if the slot is empty).
     * Returns a new document with the note set or removed accordingly.
     */
    private fun updateTabNote(
        doc: GfrDocument,
        pos: TabCellPosition,
        transform: (TabNote?) -> TabNote?,
    ): GfrDocument {
        // Any index that does not resolve returns the document unchanged, including a block that
        // is not a TabLine.
        val track = doc.tracks.firstOrNull() ?: return doc
        val section = track.sections.getOrNull(pos.sectionIndex) ?: return doc
        val block = section.blocks.getOrNull(pos.blockIndex) as? GfrContentBlock.TabLine ?: return doc
        val measure = block.measures.getOrNull(pos.measureIndex) ?: return doc
        val column = measure.columns.getOrNull(pos.columnIndex) ?: return doc

        val currentNote = column.notes[pos.stringNum]
        val newNote = transform(currentNote)

        // A null result from transform removes the string's entry from the column, while a
        // non-null result adds or replaces it.
        val updatedNotes = if (newNote != null) {
            column.notes + (pos.stringNum to newNote)
        } else {
            column.notes - pos.stringNum
        }

        // The immutable path is rebuilt from the column outward: column, measure, block, section,
        // then track.
        val updatedColumn = column.copy(notes = updatedNotes)
        val updatedColumns = measure.columns.toMutableList().also { it[pos.columnIndex] = updatedColumn }
        val updatedMeasure = measure.copy(columns = updatedColumns)
        val updatedMeasures = block.measures.toMutableList().also { it[pos.measureIndex] = updatedMeasure }
        val updatedBlock = block.copy(measures = updatedMeasures)
        val updatedBlocks = section.blocks.toMutableList().also { it[pos.blockIndex] = updatedBlock }
        val updatedSection = section.copy(blocks = updatedBlocks)
        val updatedSections = track.sections.toMutableList().also { it[pos.sectionIndex] = updatedSection }
        val updatedTrack = track.copy(sections = updatedSections)
        return doc.copy(tracks = listOf(updatedTrack) + doc.tracks.drop(1))
    }

    /**
     * Returns null during Loading or Error, which is how every edit method turns into a no-op
     * outside Ready.
     */
    private fun readyOrReturn(): StudioState.Ready? = _uiState.value as? StudioState.Ready

    /**
     * Cancels any pending auto-save and writes the last loaded or saved document
     * back to the file, dropping unsaved edits.
     */
    fun discardChanges() {
        // This stops only the pending auto-save. Undo snapshot jobs keep running, and uiState is
        // not reset to the saved document.
        autoSaveJob?.cancel()
        autoSaveJob = null
        val original = lastExplicitlySavedDocument ?: return
        coroutineScope.launch {
            // A failure to write the file is ignored, and nothing is reported to the UI.
            try { gfrRepository.saveToFile(songId, original) } catch (_: Exception) {}
        }
    }

    private fun scheduleAutoSave() {
        autoSaveJob?.cancel()
        autoSaveJob = coroutineScope.launch {
            // After the delay, save() launches its own coroutine. Cancelling this job once the
            // delay has passed therefore does not stop a save that has already started.
            delay(3000)
            save()
        }
    }

    private fun buildSectionTexts(document: GfrDocument): Map<String, String> {
        // Only sections of the first track get texts, keyed by section id.
        val sections = document.tracks.firstOrNull()?.sections ?: return emptyMap()
        return sections.associate { section -> section.id to serializeSectionToText(section) }
    }

    /**
     * Returns a copy of the current document with all section texts applied as ChordLines.
     */
    private fun commitSectionTexts(ready: StudioState.Ready): GfrDocument =
        rebuildDocumentFromTexts(ready)

    private fun rebuildDocumentFromTexts(ready: StudioState.Ready): GfrDocument {
        val track = ready.document.tracks.firstOrNull() ?: return ready.document
        val updatedSections = track.sections.map { section ->
            // Tab sections (sections that already have TabLine blocks) keep their blocks;
            // skip text→document conversion for them.
            val hasTabBlocks = section.blocks.any { it is GfrContentBlock.TabLine }
            // A section containing any TabLine keeps its blocks exactly as they are, so typed text
            // is never applied to it. Other sections have all their blocks replaced by what the
            // text parses to.
            if (hasTabBlocks) return@map section
            // If the section has no stored text, its own serialization is used, so it is rebuilt
            // from its current blocks.
            val text = ready.sectionTexts[section.id]
                ?: serializeSectionToText(section)
            // Each non-blank line becomes one ChordLine, so blank lines are dropped. For example,
            // "[C]a\n\n[G]b" yields two blocks.
            val blocks = text.lines()
                .filter { it.isNotBlank() }
                .map { line -> GfrContentBlock.ChordLine(segments = parseBracketLine(line)) }
            section.copy(blocks = blocks)
        }
        val updatedTrack = track.copy(sections = updatedSections)
        return ready.document.copy(
            tracks = listOf(updatedTrack) + ready.document.tracks.drop(1),
        )
    }

    private fun ensureDefaultTrack(document: GfrDocument): GfrDocument {
        // An empty document gets one "guitar" track holding one empty Verse section. All IDs are
        // fresh random UUIDs.
        if (document.tracks.isNotEmpty()) return document
        val defaultSection = GfrSection(
            id = UUID.randomUUID().toString(),
            type = SectionType.Verse,
            blocks = emptyList(),
        )
        val defaultTrack = GfrTrack(
            id = UUID.randomUUID().toString(),
            role = "guitar",
            sections = listOf(defaultSection),
        )
        return document.copy(tracks = listOf(defaultTrack))
    }

    companion object {
        /**
         * Factory that builds the ViewModel from the Application's repositories.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The cast fails if the Application is not a NorveTraApplication.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as NorveTraApplication
                // The song id is the route's songId argument ("studio/{songId}").
                StudioViewModel(
                    songId = checkNotNull(createSavedStateHandle()["songId"]),
                    gfrRepository = app.gfrRepository,
                    songRepository = app.songRepository,
                ).also { it.loadSong() }
            }
        }
    }
}

/**
 * Syncs document metadata (BPM, title, artist) to the Song metadata.
 */
fun syncMetadataFromDocument(song: Song, doc: GfrDocument): Song {
    // A null artist is stored as an empty string; title and BPM are copied unchanged.
    return song.copy(
        title = doc.title,
        artist = doc.artist ?: "",
        bpmTempo = doc.bpm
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
