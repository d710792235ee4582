/*
 * Runs a live performance of one setlist: it loads the setlist's songs once, tracks the current
 * song, and exposes everything through a nullable PerformanceState flow plus counter flows that
 * the screen reacts to. nextSong, previousSong and goToSong each update the state, bump the
 * scroll-reset counter and persist the index to SavedStateHandle and a stored checkpoint. Each of
 * them also pushes cloud live state, reloads the role's part and calibration, and forwards a
 * command to readers when this device is sync master. Incoming sync commands, pedal events,
 * metronome state and role changes arrive through collectors started in init, and they reuse the
 * same methods. Until the setlist has loaded, the state is null, and navigation, the toggles and
 * part loading leave it unchanged.
 */
package com.norvetra.ui.screens.performance

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.core.net.toUri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.norvetra.NorveTraApplication
import com.norvetra.ble.model.PedalEvent
import com.norvetra.ble.repository.PedalRepository
import com.norvetra.data.model.InstrumentRole
import com.norvetra.data.model.LoadedPart
import com.norvetra.data.model.PerformanceSong
import com.norvetra.data.model.PerformanceState
import com.norvetra.data.repository.PerformanceStateRepository
import com.norvetra.data.repository.RoleRepository
import com.norvetra.data.repository.SetlistRepository
import com.norvetra.data.repository.SongPartRepository
import com.norvetra.data.repository.SongRepository
import com.norvetra.data.sync.CloudLivePusher
import com.norvetra.data.sync.SyncConfig
import com.norvetra.sync.model.SyncCommand
import com.norvetra.sync.model.SyncConnectionState
import com.norvetra.sync.model.SyncRole
import com.norvetra.sync.repository.SyncRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update

/**
 * setlistId is fixed for the instance's lifetime; every checkpoint write and the checkpoint match
 * on restore use it. The internal members can be reached from the helpers that receive this
 * instance, such as the collectors and the send and preload functions.
 */
class PerformanceViewModel(
    private val setlistRepository: SetlistRepository,
    private val songRepository: SongRepository,
    private val pedalRepository: PedalRepository,
    internal val syncRepository: SyncRepository,
    private val roleRepository: RoleRepository,
    private val songPartRepository: SongPartRepository,
    internal val performanceStateRepo: PerformanceStateRepository,
    internal val context: Context,
    private val savedStateHandle: SavedStateHandle,
    internal val setlistId: String,
) : ViewModel() {

    // --- State ---

    internal val _state = MutableStateFlow<PerformanceState?>(null)
    /**
     * Stays null when the setlist is missing or has no songs, because loading returns before
     * assigning it.
     */
    val state: StateFlow<PerformanceState?> = _state.asStateFlow()

    /**
     * A counter whose value carries no meaning: each increment is one event. A StateFlow drops a
     * value equal to the current one, so incrementing, for example from 3 to 4, guarantees a new
     * emission for every reset.
     */
    private val _scrollResetSignal = MutableStateFlow(0)
    val scrollResetSignal: StateFlow<Int> = _scrollResetSignal.asStateFlow()

    /**
     * Incremented by scrollForward and by a single pedal tap.
     */
    private val _scrollForwardSignal = MutableStateFlow(0)
    val scrollForwardSignal: StateFlow<Int> = _scrollForwardSignal.asStateFlow()

    /**
     * Incremented by scrollBackward and by a double pedal tap.
     */
    private val _scrollBackwardSignal = MutableStateFlow(0)
    val scrollBackwardSignal: StateFlow<Int> = _scrollBackwardSignal.asStateFlow()

    /** Calibration for the currently displayed song, observed from the database. */
    private var pixelsPerBeatJob: Job? = null
    /**
     * Keeps the previous song's value after a song change until the new song's observer emits.
     */
    internal val _pixelsPerBeat = MutableStateFlow<Float?>(null)
    val pixelsPerBeat: StateFlow<Float?> = _pixelsPerBeat.asStateFlow()

    /**
     * Passed straight through from the sync repository, so the screen sees the repository's own
     * flows.
     */
    val syncConnectionState: StateFlow<SyncConnectionState> = syncRepository.connectionState
    val syncRole: StateFlow<SyncRole> = syncRepository.role

    // Observe whether USB keyboard is enabled
    val usbKeyboardEnabled: Flow<Boolean> = pedalRepository.usbKeyboardEnabledFlow

    // Scroll position from sync master (used when this device is the reader)
    private val _syncScrollPosition = MutableStateFlow(-1f)
    /**
     * Starts at -1f and is written only by ScrollTo commands, so it holds the master's last
     * position exactly as received.
     */
    val syncScrollPosition: StateFlow<Float> = _syncScrollPosition.asStateFlow()

    // Cache for live state push
    internal var cachedSyncConfig: SyncConfig = SyncConfig("https://api.sheetsync.example", "", false)
    /**
     * Reset to 0f on song changes, and sent as the scroll position in every cloud push.
     */
    private var lastScrollPosition: Float = 0f
    /**
     * Time in elapsedRealtime milliseconds. Starting at 0L lets the first master scroll after
     * creation send at once.
     */
    private var lastScrollSendTime: Long = 0L

    // Cloud Live push
    private val cloudLivePusher = CloudLivePusher(
        apiKeyProvider = { cachedSyncConfig.apiKey },
        serverUrlProvider = { cachedSyncConfig.serverUrl },
        pushFn = { apiKey, serverUrl, payload ->
            viewModelScope.launch(Dispatchers.IO) {
                pushLiveState(serverUrl, apiKey, payload)
            }
        },
    )

    // --- Saved State ---
    // Song index and scroll offset are backed by SavedStateHandle so they
    // survive process death.

    // --- Keys ---

    companion object {
        // Keys within this view model's SavedStateHandle. Renaming one loses the value saved under
        // the old name after process death.
        private const val KEY_SONG_INDEX = "perf_song_index"
        private const val KEY_SCROLL_OFFSET = "perf_scroll_offset"
        private const val KEY_METRONOME_RUNNING = "perf_metronome_running"
        private const val KEY_METRONOME_BPM = "perf_metronome_bpm"
    }

    /**
     * Written on every song change. A value here takes priority over the stored checkpoint when
     * the setlist loads.
     */
    private fun saveSongIndex(index: Int) {
        savedStateHandle[KEY_SONG_INDEX] = index
    }

    /**
     * Returns null when no index was ever saved, which makes loading fall back to the checkpoint.
     */
    private fun getSavedSongIndex(): Int? {
        return savedStateHandle[KEY_SONG_INDEX]
    }

    private fun saveScrollOffset(offset: Int) {
        savedStateHandle[KEY_SCROLL_OFFSET] = offset
    }

    /**
     * Defaults to 0, the top of the song, when nothing was saved.
     */
    private fun getSavedScrollOffset(): Int {
        return savedStateHandle[KEY_SCROLL_OFFSET] ?: 0
    }

    // --- Metronome Persistence ---

    internal fun saveMetronomeState(isRunning: Boolean, bpm: Int?) {
        // A null bpm is stored as null, so the saved bpm may be absent even while the running flag
        // is set.
        savedStateHandle[KEY_METRONOME_RUNNING] = isRunning
        savedStateHandle[KEY_METRONOME_BPM] = bpm
    }

    private fun getSavedMetronomeRunning(): Boolean {
        return savedStateHandle[KEY_METRONOME_RUNNING] ?: false
    }

    private fun getSavedMetronomeBpm(): Int? {
        return savedStateHandle[KEY_METRONOME_BPM]
    }

    /** Initial scroll offset restored from SavedStateHandle (for process death recovery). */
    private val _restoredScrollOffset = MutableStateFlow(0)
    /**
     * Set once, after the state is built during loading, and not updated by later scrolling.
     */
    val restoredScrollOffset: StateFlow<Int> = _restoredScrollOffset.asStateFlow()

    /** Called by the scroll observer to persist the current scroll position. */
    fun updateScrollOffset(offset: Int) {
        // Only persists the offset for restoration. It does not touch lastScrollPosition or any
        // sync sending.
        saveScrollOffset(offset)
    }

    // --- Calibration ---

    /**
     * Observe the current song's pixelsPerBeat from the database.
     */
    private fun observeCurrentSongCalibration() {
        // Cancelling first keeps a single collector alive, so an earlier song's updates cannot
        // overwrite the current song's value.
        pixelsPerBeatJob?.cancel()
        // With no current song, the method returns after the cancel and leaves the last value in
        // place.
        val songId = _state.value?.currentSong?.song?.id ?: return
        pixelsPerBeatJob = viewModelScope.launch {
            songRepository.observePixelsPerBeat(songId).collect {
                _pixelsPerBeat.value = it
            }
        }
    }

    /**
     * Persist a new pixelsPerBeat for the currently displayed song.
     * The reactive observer will push the update back into _pixelsPerBeat.
     */
    fun updatePixelsPerBeat(value: Float) {
        // Does nothing when no song is shown. There is no direct assignment to _pixelsPerBeat
        // here.
        val songId = _state.value?.currentSong?.song?.id ?: return
        viewModelScope.launch {
            songRepository.updatePixelsPerBeat(songId, value)
        }
    }

    // --- Init ---

    init {
        // Runs the one-time setlist load; the state stays null until it completes.
        viewModelScope.launch {
            loadSetlistAndStartPerformance()
        }

        // Keep the sync config cached for cloud live pushes
        viewModelScope.launch {
            // Keeps cachedSyncConfig current for the pusher's providers for the whole lifetime of
            // the view model.
            SyncConfig.flow(context).collect { config ->
                cachedSyncConfig = config
            }
        }

        // Observe pedal events; the collector drops them while pedal control is off
        viewModelScope.launch {
            // The collector receives this instance and routes the events it accepts into
            // handlePedalEvent.
            pedalRepository.pedalEvents.collect(PedalEventCollector(this@PerformanceViewModel))
        }

        // Attempt automatic reconnect to saved pedal
        viewModelScope.launch {
            // Started alongside the other collectors, so reconnecting does not wait for the
            // setlist load.
            pedalRepository.reconnectSavedPedal()
        }

        // Observe incoming sync commands (reader side)
        viewModelScope.launch {
            // Commands are applied in arrival order, one at a time, on viewModelScope's main
            // dispatcher.
            syncRepository.incomingCommands.collect { command ->
                handleIncomingSyncCommand(command)
            }
        }

        // Mirror the metronome state and its beat into the UI state and persist it
        viewModelScope.launch {
            syncRepository.metronomeState.collect(MetronomeStateCollector(this@PerformanceViewModel))
        }

        // Load the selected part when the user's instrument role changes
        viewModelScope.launch {
            // A role emitted before the setlist has loaded finds no current song and is ignored.
            // Loading loads the part itself once the state exists.
            roleRepository.selectedRole.collect { role ->
                loadPartForCurrentSong(role)
            }
        }
    }

    // --- Sync Command Handling ---

    internal fun handleIncomingSyncCommand(command: SyncCommand) {
        // Navigation commands reuse the local methods. Those methods re-check the sync role, so
        // they forward a command only when this device is master.
        when (command) {
            is SyncCommand.StartSong -> goToSong(command.setlistIndex)
            is SyncCommand.NextSong -> nextSong()
            is SyncCommand.PreviousSong -> previousSong()
            is SyncCommand.Stop -> stop()
            is SyncCommand.ScrollTo -> {
                // Only stored for the reader's screen. It does not change lastScrollPosition or
                // trigger a cloud push.
                _syncScrollPosition.value = command.position
            }
            is SyncCommand.Join -> {}
            is SyncCommand.MetronomeStart -> {
                // The start timestamp and bpm are handed over unchanged; the timing is handled
                // inside the repository.
                syncRepository.handleMetronomeStart(command.startTimestamp, command.bpm)
            }
            is SyncCommand.MetronomeStop -> {
                syncRepository.handleMetronomeStop()
            }
        }
    }

    // --- Load ---

    private suspend fun loadSetlistAndStartPerformance() {
        // firstOrNull takes a single snapshot, so later edits to the setlist do not reach a
        // running performance.
        val setlistWithSongs = setlistRepository.getSetlistWithSongs(setlistId).firstOrNull() ?: return

        // An empty setlist leaves the state null, which keeps navigation and toggles inactive.
        if (setlistWithSongs.songs.isEmpty()) return

        // A per-setlist override wins over the song's own tempo. For example, an override of 96 on
        // a 120 bpm song gives 96, and with no override the value is the song's bpmTempo, which
        // may be null.
        val songs = setlistWithSongs.songs.map { song ->
            PerformanceSong(
                song = song,
                effectiveBpm = setlistWithSongs.bpmOverrides[song.id] ?: song.bpmTempo,
            )
        }

        // Restore song index: check SavedStateHandle first, then fall back
        // to the stored performance checkpoint.
        var savedIndex = getSavedSongIndex()
        // The checkpoint is read only when SavedStateHandle has no index, and it is used only if
        // it belongs to this setlist.
        if (savedIndex == null) {
            val checkpoint = performanceStateRepo.lastPerformanceState.firstOrNull()
            if (checkpoint != null && checkpoint.setlistId == setlistId) {
                savedIndex = checkpoint.songIndex
            }
        }

        // An out-of-range index falls back to the first song. For example, a saved index of 7 with
        // five songs gives 0.
        val startIndex = if (savedIndex != null && savedIndex in songs.indices) savedIndex else 0

        // A restored performance always starts paused, with nothing preloaded yet.
        _state.value = PerformanceState(
            setlistId = setlistWithSongs.id,
            setlistName = setlistWithSongs.name,
            songs = songs,
            currentSongIndex = startIndex,
            isPlaying = false,
            preloadedSongIds = emptySet(),
        )

        // Expose restored scroll offset so the composable can jump immediately
        _restoredScrollOffset.value = getSavedScrollOffset()

        // Runs only after the state is assigned, because preloading reads the current index from
        // it.
        preloadNextSongs()

        // The checkpoint is rewritten with the clamped index, so an out-of-range saved value does
        // not survive.
        viewModelScope.launch {
            performanceStateRepo.saveCheckpoint(setlistId, startIndex)
            val effectivePartRole = roleRepository.selectedRole.firstOrNull()
            if (effectivePartRole != null) {
                loadPartForCurrentSong(effectivePartRole)
            }
        }

        // Load calibration for the restored song and observe changes
        observeCurrentSongCalibration()

        // Pushes the restored song so cloud viewers match the device from the start.
        pushCloudState()
    }

    // --- Navigation ---

    fun togglePlayPause() {
        // A null state toggles to true, but the copy stays null and the later launch returns.
        val newIsPlaying = !(_state.value?.isPlaying ?: false)
        _state.value = _state.value?.copy(isPlaying = newIsPlaying)
        pushCloudState()
        // Only starting sends a command to readers. Pausing reaches the cloud push alone.
        if (syncRepository.role.value == SyncRole.MASTER) {
            viewModelScope.launch {
                if (newIsPlaying) {
                    val currentState = _state.value ?: return@launch
                    sendStartSongCommand(this@PerformanceViewModel, currentState, currentState.currentSongIndex)
                }
            }
        }
    }

    /**
     * hasNext comes from PerformanceState and guards the index from running past the last song.
     */
    fun nextSong() {
        val currentState = _state.value ?: return
        if (!currentState.hasNext) return

        val nextIndex = currentState.currentSongIndex + 1
        // Moving to another song always stops playback.
        _state.value = currentState.copy(currentSongIndex = nextIndex, isPlaying = false)
        // Bumped before the part and calibration reloads start, so the view jumps to the top at
        // once.
        _scrollResetSignal.value++
        lastScrollPosition = 0f
        preloadNextSongs()

        // Track persistence
        saveSongIndex(nextIndex)
        // The new song starts at its top, so the old song's offset must not be restored for it.
        saveScrollOffset(0)
        viewModelScope.launch { performanceStateRepo.saveCheckpoint(setlistId, nextIndex) }

        pushCloudState()

        // Load part for new song
        viewModelScope.launch {
            // The role is read once. A null role clears any part left over from the previous song.
            val effectivePartRole = roleRepository.selectedRole.firstOrNull()
            if (effectivePartRole != null) {
                loadPartForCurrentSong(effectivePartRole)
            } else {
                _state.value = _state.value?.copy(loadedPart = null)
            }
        }
        // Update calibration for the newly displayed song
        observeCurrentSongCalibration()

        // Readers get NextSong rather than an index, so they move relative to their own current
        // song.
        if (syncRepository.role.value == SyncRole.MASTER) {
            viewModelScope.launch {
                syncRepository.sendCommand(SyncCommand.NextSong)
            }
        }
    }

    /**
     * Follows nextSong step by step one index lower, except that it starts no preload of upcoming
     * songs.
     */
    fun previousSong() {
        val currentState = _state.value ?: return
        if (!currentState.hasPrevious) return

        // hasPrevious has already ruled out index 0, so this stays at 0 or above.
        val prevIndex = currentState.currentSongIndex - 1
        _state.value = currentState.copy(currentSongIndex = prevIndex, isPlaying = false)
        _scrollResetSignal.value++
        lastScrollPosition = 0f

        // Track persistence
        saveSongIndex(prevIndex)
        saveScrollOffset(0)
        viewModelScope.launch { performanceStateRepo.saveCheckpoint(setlistId, prevIndex) }

        pushCloudState()

        // Load part for new song
        viewModelScope.launch {
            val effectivePartRole = roleRepository.selectedRole.firstOrNull()
            if (effectivePartRole != null) {
                loadPartForCurrentSong(effectivePartRole)
            } else {
                _state.value = _state.value?.copy(loadedPart = null)
            }
        }
        // Update calibration for the newly displayed song
        observeCurrentSongCalibration()

        if (syncRepository.role.value == SyncRole.MASTER) {
            viewModelScope.launch {
                // Readers step back relative to their own current song.
                syncRepository.sendCommand(SyncCommand.PreviousSong)
            }
        }
    }

    /**
     * Jumps to any valid index, including the current one, which still resets scroll and reloads
     * the part.
     */
    fun goToSong(index: Int) {
        val currentState = _state.value ?: return
        // For example, with five songs, index -1 and index 5 are both ignored.
        if (index < 0 || index >= currentState.songs.size) return

        _state.value = currentState.copy(currentSongIndex = index, isPlaying = false)
        _scrollResetSignal.value++
        lastScrollPosition = 0f
        preloadNextSongs()

        // Track persistence
        saveSongIndex(index)
        saveScrollOffset(0)
        viewModelScope.launch { performanceStateRepo.saveCheckpoint(setlistId, index) }

        pushCloudState()

        // Load part for new song from centralized role
        viewModelScope.launch {
            val effectivePartRole = roleRepository.selectedRole.firstOrNull()
            if (effectivePartRole != null) {
                loadPartForCurrentSong(effectivePartRole)
            } else {
                _state.value = _state.value?.copy(loadedPart = null)
            }
        }
        // Update calibration for the newly displayed song
        observeCurrentSongCalibration()

        if (syncRepository.role.value == SyncRole.MASTER) {
            viewModelScope.launch {
                // currentState is the snapshot from before the jump; the target index is passed on
                // its own.
                sendStartSongCommand(this@PerformanceViewModel, currentState, index)
            }
        }
    }

    /**
     * Returns to the first song and removes the saved index instead of saving 0. A restore then
     * falls back to the checkpoint, which is also being cleared.
     */
    fun stop() {
        _state.value = _state.value?.copy(currentSongIndex = 0, isPlaying = false)
        // The cloud push here sends blank values rather than the first song's data.
        _scrollResetSignal.value++
        cloudLivePusher.onStateChanged("", null, null, null, 0f, null, false)
        // The first song gets its own part and calibration, as any song change does.
        viewModelScope.launch { loadPartForCurrentSong(roleRepository.selectedRole.firstOrNull()) }
        // Starts the observer for the first song after the index reset above.
        observeCurrentSongCalibration()

        // Clear all persisted state
        savedStateHandle.remove<Int>(KEY_SCROLL_OFFSET)
        // After removal, getSavedScrollOffset gives 0 and getSavedSongIndex gives null.
        savedStateHandle.remove<Int>(KEY_SONG_INDEX)
        viewModelScope.launch { performanceStateRepo.clearCheckpoint() }

        if (syncRepository.role.value == SyncRole.MASTER) {
            viewModelScope.launch {
                syncRepository.sendCommand(SyncCommand.Stop)
            }
        }
    }

    /**
     * Clear cloud live state and checkpoint without triggering sync commands.
     */
    fun clearCheckpointForExit() {
        // Blanks the cloud state the same way stop does, but leaves the song index and sync
        // readers untouched.
        cloudLivePusher.onStateChanged("", null, null, null, 0f, null, false)
        // NonCancellable replaces the scope's job, so the clear keeps running even if the view
        // model is cleared right after leaving the screen.
        viewModelScope.launch(NonCancellable) {
            performanceStateRepo.clearCheckpoint()
        }
    }

    // --- Pedal control ---

    fun scrollForward() {
        // The screen can call this from any control, and it has the same effect as a single pedal
        // tap.
        _scrollForwardSignal.value++
    }

    fun scrollBackward() {
        _scrollBackwardSignal.value++
    }

    internal fun handlePedalEvent(event: PedalEvent) {
        when (event) {
            // A long press moves to the next song, which also forwards NextSong when this device
            // is master.
            PedalEvent.SingleTap -> _scrollForwardSignal.value++
            PedalEvent.DoubleTap -> _scrollBackwardSignal.value++
            PedalEvent.LongPress -> nextSong()
        }
    }

    /**
     * Enabling pauses auto-scroll. For example, when disabled and playing, a toggle gives enabled
     * and paused. Disabling leaves isPlaying as it is.
     */
    fun togglePedalControl() {
        val currentState = _state.value ?: return
        val newEnabled = !currentState.pedalControlEnabled
        // Disable auto-scroll when pedal control is enabled
        val newIsPlaying = if (newEnabled && currentState.isPlaying) false else currentState.isPlaying
        // No cloud push here, so cloud viewers see the paused state only at the next push.
        _state.value = currentState.copy(pedalControlEnabled = newEnabled, isPlaying = newIsPlaying)
    }

    // --- Scroll position tracking (for live state push) ---

    fun onScrollPositionChanged(position: Float) {
        // Stored for every role, so the next cloud push carries it even when nothing is sent right
        // now.
        lastScrollPosition = position
        // Send scroll position to connected readers as master (throttle to ~100ms)
        if (syncRepository.role.value == SyncRole.MASTER) {
            val now = SystemClock.elapsedRealtime()
            // Dropped positions are not sent later. For example, calls at 1000, 1050 and 1120 ms
            // send only the 1000 and 1120 positions.
            if (now - lastScrollSendTime >= 100L) {
                lastScrollSendTime = now
                viewModelScope.launch {
                    syncRepository.sendCommand(SyncCommand.ScrollTo(position))
                }
                // Also push to cloud live
                pushCloudState()
            }
        }
    }

    // --- Cloud Live State Push (delegates to CloudLivePusher) ---

    private fun pushCloudState() {
        // Sends a snapshot of the current song. With no state, nothing is pushed.
        val state = _state.value ?: return
        // Without a current song, the title is an empty string and the id, type and bpm are null.
        val title = state.currentSong?.song?.title ?: ""
        val effectiveBpm = state.currentSong?.effectiveBpm
        val isPlaying = state.isPlaying
        val songIndex = state.currentSongIndex
        Log.d("CloudLivePusher", "pushCloudState: title=$title, bpm=$effectiveBpm, playing=$isPlaying, songIndex=$songIndex")
        // sectionName is always null from this call.
        cloudLivePusher.onStateChanged(
            songTitle = title,
            songId = state.currentSong?.song?.id,
            fileType = state.currentSong?.song?.fileType?.name?.lowercase(),
            sectionName = null,
            scrollPosition = lastScrollPosition,
            bpm = effectiveBpm,
            isPlaying = isPlaying,
        )
    }

    /**
     * Resets the pusher when the view model goes away. Pushes already launched in viewModelScope
     * are cancelled with the scope.
     */
    override fun onCleared() {
        super.onCleared()
        cloudLivePusher.reset()
    }

    // --- Preloading ---

    private fun preloadNextSongs() {
        // Preloads at most the two songs after the current one. For example, at index 3 of six
        // songs it takes songs 4 and 5, and on the last song it takes none.
        viewModelScope.launch {
            val currentState = _state.value ?: return@launch
            val startIndex = currentState.currentSongIndex
            val toLoad = currentState.songs
                .drop(startIndex + 1)
                .take(2)

            val newPreloadedIds = mutableSetOf<String>()
            // File work runs on the IO dispatcher. The set is filled there and read only after
            // withContext returns.
            withContext(Dispatchers.IO) {
                preloadSongFiles(this@PerformanceViewModel, toLoad, newPreloadedIds)
            }
            // Newly preloaded ids are added to the set held now, so ids are never removed by
            // preloading and a song change made during the IO stays.
            _state.update { it?.copy(preloadedSongIds = it.preloadedSongIds + newPreloadedIds) }
        }
    }

    // --- Metronome ---

    fun toggleMetronome() {
        // Does nothing without a current song or an effective bpm.
        val currentSong = _state.value?.currentSong ?: return
        val bpm = currentSong.effectiveBpm ?: return

        viewModelScope.launch {
            // The choice follows the running flag mirrored into the state, so it reflects the last
            // metronome state collected.
            if (_state.value?.isMetronomeRunning == true) {
                syncRepository.stopMetronome()
            } else {
                syncRepository.startMetronome(bpm)
            }
        }
    }

    // --- Part loading ---

    private var partJob: Job? = null

    /**
     * The song is captured at call time, so every later emission uses that song's fileType. With
     * no current song, the method returns before cancelling the previous collector.
     */
    internal fun loadPartForCurrentSong(role: InstrumentRole?) {
        val song = _state.value?.currentSong?.song ?: return
        val songId = song.id
        // The previous song's (or role's) part collector ends here.
        partJob?.cancel()
        // A null role still cancels the previous collector, so no part of the old role can
        // reappear.
        if (role == null) {
            _state.value = _state.value?.copy(loadedPart = null)
            return
        }
        // The collection stays open, so a changed or deleted part in storage updates the state
        // until the next cancel.
        partJob = viewModelScope.launch {
            songPartRepository.getPartForRole(songId, role)
                .collect { part ->
                    if (part != null) {
                        // A part is a file of the song's own type.
                        val hasFile = part.fileUri.isNotEmpty()
                        // A part without a file clears the loaded part rather than showing an
                        // empty view.
                        if (hasFile) {
                            // Replaces only loadedPart, keeping the rest of the state as it is
                            // now.
                            _state.value = _state.value?.copy(
                                loadedPart = LoadedPart(role = role, fileType = song.fileType, filePath = part.fileUri.toUri()),
                            )
                        } else {
                            _state.value = _state.value?.copy(loadedPart = null)
                        }
                    } else {
                        // No part for this song and role clears the view.
                        _state.value = _state.value?.copy(loadedPart = null)
                    }
                }
        }
    }

    // --- Factory ---

    class Factory(private val setlistId: String) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
            // Assumes the hosting Application is NorveTraApplication; any other Application makes
            // this cast throw.
            val app = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as NorveTraApplication
            // createSavedStateHandle reads the owner keys from the extras and throws if the
            // provider did not supply them.
            val savedStateHandle = extras.createSavedStateHandle()
            // The unchecked cast to T works only when modelClass is PerformanceViewModel.
            return PerformanceViewModel(
                setlistRepository = app.setlistRepository,
                songRepository = app.songRepository,
                pedalRepository = app.pedalRepository,
                syncRepository = app.syncRepository,
                roleRepository = app.roleRepository,
                songPartRepository = app.songPartRepository,
                performanceStateRepo = app.performanceStateRepository,
                context = app.applicationContext,
                savedStateHandle = savedStateHandle,
                setlistId = setlistId,
            ) as T
        }
    }
}
