/*
 * Runs a live performance screen over one setlist and turns microphone tempo detection into a
 * play/stop flag. On construction it loads the setlist into a PerformanceState and starts caching
 * sync settings. Audio work begins only when onPermissionGranted starts a PulseEngine, whose BPM,
 * confidence, source and beat flows are copied into separate StateFlows for the UI.
 * updateIsPlaying folds BPM, confidence and the warm-up flag into the state's isPlaying, and a
 * locked BPM that has changed is sent to the sync repository and the cloud pusher. Song navigation
 * moves the index, saves it in the SavedStateHandle, signals a scroll reset and moves the
 * pixels-per-beat observer to the new song.
 */
package com.norvetra.ui.screens.performance

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.norvetra.NorveTraApplication
import com.norvetra.data.model.PerformanceSong
import com.norvetra.data.model.PerformanceState
import com.norvetra.data.repository.PerformanceStateRepository
import com.norvetra.data.repository.SetlistRepository
import com.norvetra.data.repository.SongRepository
import com.norvetra.data.sync.CloudLivePusher
import com.norvetra.data.sync.SyncConfig
import com.norvetra.pulse.PulseEngine
import com.norvetra.pulse.model.AudioSourceType
import com.norvetra.pulse.model.PulseConfidence
import com.norvetra.sync.repository.SyncRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull

/**
 * ViewModel for the Pulse mode performance screen.
 *
 * Combines setlist navigation with automatic BPM detection.
 *
 * Once confidence has reached [PulseConfidence.LOCKED], the detected BPM drives
 * [PerformanceState.isPlaying].
 *
 * One-time initialization happens when the user grants the microphone permission:
 * call [onPermissionGranted] after the permission callback fires.
 */
class PulsePerformanceViewModel(
    private val setlistRepository: SetlistRepository,
    private val songRepository: SongRepository,
    private val syncRepository: SyncRepository,
    private val performanceStateRepo: PerformanceStateRepository,
    private val context: Context,
    private val savedStateHandle: SavedStateHandle,
    private val setlistId: String,
) : ViewModel() {

    /**
     * Stays null until loadSetlist succeeds, and stays null for good if the setlist is missing or
     * has no songs; every navigation method then returns early.
     */
    private val _state = MutableStateFlow<PerformanceState?>(null)
    val state: StateFlow<PerformanceState?> = _state.asStateFlow()

    /**
     * A counter whose value carries no meaning: it is bumped on each song change so that
     * collectors see a new value and reset their scroll.
     */
    private val _scrollResetSignal = MutableStateFlow(0)
    val scrollResetSignal: StateFlow<Int> = _scrollResetSignal.asStateFlow()

    /**
     * Holds the calibration of whichever song observePixelsPerBeatForSong last started watching,
     * and is null before the first emission.
     */
    private val _pixelsPerBeat = MutableStateFlow<Float?>(null)
    val pixelsPerBeat: StateFlow<Float?> = _pixelsPerBeat.asStateFlow()

    // ── Pulse-specific state ──────────────────────────────────────────────────

    private val _detectedBpm = MutableStateFlow<Int?>(null)
    val detectedBpm: StateFlow<Int?> = _detectedBpm.asStateFlow()

    private val _confidence = MutableStateFlow(PulseConfidence.SEARCHING)
    val confidence: StateFlow<PulseConfidence> = _confidence.asStateFlow()

    private val _audioSource = MutableStateFlow(AudioSourceType.PHONE_MIC)
    val audioSource: StateFlow<AudioSourceType> = _audioSource.asStateFlow()

    /**
     * Starts true and is only ever set to false, the first time confidence reaches LOCKED. It is
     * never set back, so later drops in confidence do not restart warm-up.
     */
    private val _isWarmingUp = MutableStateFlow(true)
    val isWarmingUp: StateFlow<Boolean> = _isWarmingUp.asStateFlow()

    /** Incremented on each detected beat. */
    private val _currentBeat = MutableStateFlow(0)
    val currentBeat: StateFlow<Int> = _currentBeat.asStateFlow()

    private var pulseEngine: PulseEngine? = null
    /**
     * The last BPM sent to startMetronome. It suppresses repeat broadcasts while the engine keeps
     * emitting the same tempo.
     */
    private var lastBroadcastedBpm: Int? = null

    /** Cached sync config — updated reactively so the push lambda always reads fresh values. */
    private var cachedSyncConfig = SyncConfig(
        serverUrl = "https://api.setlist-live.example",
        apiKey = "",
        enabled = false,
    )

    /** Cloud live-state pusher. */
    private val cloudLivePusher = CloudLivePusher(
        apiKeyProvider = { cachedSyncConfig.apiKey },
        serverUrlProvider = { cachedSyncConfig.serverUrl },
        pushFn = { apiKey, serverUrl, payload ->
            viewModelScope.launch(Dispatchers.IO) {
                // Each push runs on the IO dispatcher inside viewModelScope, so pushes still in
                // flight are cancelled when the ViewModel is cleared.
                pushLiveState(serverUrl, apiKey, payload)
            }
        },
    )

    /**
     * Both coroutines run for the ViewModel's lifetime. The config collector overwrites
     * cachedSyncConfig, and the pusher's providers read it at call time.
     */
    init {
        viewModelScope.launch { loadSetlist() }
        viewModelScope.launch {
            SyncConfig.flow(context).collect { config ->
                cachedSyncConfig = config
            }
        }
    }

    /**
     * Sends a snapshot of the current song and play flag. With no state yet it sends nothing, and
     * with no current song it sends an empty title and null id and file type.
     */
    private fun pushCloudState() {
        val currentState = _state.value ?: return
        val song = currentState.currentSong
        cloudLivePusher.onStateChanged(
            songTitle = song?.song?.title ?: "",
            songId = song?.song?.id,
            fileType = song?.song?.fileType?.name?.lowercase(),
            sectionName = null,
            scrollPosition = 0f,
            bpm = _detectedBpm.value,
            isPlaying = currentState.isPlaying,
        )
    }

    private suspend fun loadSetlist() {
        // firstOrNull takes only the first emission, so later edits to the setlist are not picked
        // up by this screen.
        val setlist = setlistRepository.getSetlistWithSongs(setlistId).firstOrNull() ?: return
        if (setlist.songs.isEmpty()) return

        val performanceSongs = setlist.songs.map { song ->
            val effectiveBpm = setlist.bpmOverrides[song.id] ?: song.bpmTempo
            PerformanceSong(song = song, effectiveBpm = effectiveBpm)
        }

        val savedIndex = savedStateHandle.get<Int>("pulse_song_index")
        // A saved index outside the current list falls back to 0. For example, a saved 5 with
        // three songs (indices 0..2) starts at the first song.
        val initialIndex = if (savedIndex != null && savedIndex in performanceSongs.indices) {
            savedIndex
        } else 0

        _state.value = PerformanceState(
            setlistId = setlist.id,
            setlistName = setlist.name,
            songs = performanceSongs,
            currentSongIndex = initialIndex,
            isPlaying = false,
            collapsedSectionIds = emptySet(),
        )

        // initialIndex is always valid here because the list was checked as non-empty and the
        // index as within range.
        observePixelsPerBeatForSong(performanceSongs[initialIndex].song.id)
    }

    /**
     * Call this after the audio permission is granted. Starts the PulseEngine
     * and wires its flows to [PerformanceState.isPlaying].
     */
    fun onPermissionGranted() {
        // Repeated permission callbacks keep a single engine and a single set of collectors.
        if (pulseEngine != null) return // already initialized

        val engine = PulseEngine(context)
        pulseEngine = engine
        engine.start(viewModelScope)

        // BPM → isPlaying
        viewModelScope.launch {
            engine.bpmFlow.collect { bpm ->
                _detectedBpm.value = bpm
                // The LOCKED check reads _confidence, which another collector updates. A BPM that
                // arrives before lock is therefore not broadcast; broadcasting waits for the next
                // BPM emission after lock that differs from lastBroadcastedBpm.
                updateIsPlaying()
                // Broadcast metronome start/update when BPM changes
                if (_confidence.value == PulseConfidence.LOCKED && bpm != null && bpm != lastBroadcastedBpm) {
                    lastBroadcastedBpm = bpm
                    syncRepository.startMetronome(bpm)
                    pushCloudState()
                }
            }
        }

        // Confidence → isPlaying + warm-up
        viewModelScope.launch {
            engine.confidenceFlow.collect { level ->
                _confidence.value = level
                // Reaching LOCKED ends warm-up before updateIsPlaying runs, so the same emission
                // can already make the state playable.
                if (level == PulseConfidence.LOCKED) _isWarmingUp.value = false
                updateIsPlaying()
            }
        }

        // Audio source indicator
        viewModelScope.launch {
            engine.audioSourceFlow.collect { src ->
                _audioSource.value = src
            }
        }

        // Beat signal for UI (does not affect scroll)
        viewModelScope.launch {
            engine.beatFlow.collect {
                // Each beat gets a distinct number, so the StateFlow, which drops equal values,
                // emits every beat.
                _currentBeat.value = _currentBeat.value + 1
            }
        }
    }

    /**
     * isPlaying is true only when:
     *   - warm-up has ended (confidence has reached [PulseConfidence.LOCKED]), AND
     *   - BPM is available, AND
     *   - confidence is not [PulseConfidence.SEARCHING]
     */
    private fun updateIsPlaying() {
        val level        = _confidence.value
        val bpm          = _detectedBpm.value
        val warmingUp    = _isWarmingUp.value
        // Example: once warm-up has ended, with bpm 90 and a confidence that is neither SEARCHING
        // nor LOCKED, playable is true; a later SEARCHING makes it false while bpm is kept.
        val playable     = !warmingUp && bpm != null && level != PulseConfidence.SEARCHING

        // If the setlist has not loaded yet, the copy stays null and this flag is lost until the
        // next engine emission recomputes it.
        _state.value = _state.value?.copy(isPlaying = playable)
    }

    fun nextSong() {
        val current = _state.value ?: return
        if (!current.hasNext) return
        val nextIndex = current.currentSongIndex + 1
        // isPlaying is forced false on a song change and is recomputed only when the engine next
        // emits BPM or confidence.
        _state.value = current.copy(currentSongIndex = nextIndex, isPlaying = false)
        _scrollResetSignal.value += 1
        // The key must match the one loadSetlist reads, so the position survives recreation of the
        // process.
        savedStateHandle["pulse_song_index"] = nextIndex
        val nextSongId = current.songs.getOrNull(nextIndex)?.song?.id
        observePixelsPerBeatForSong(nextSongId)
        pushCloudState()
    }

    fun previousSong() {
        val current = _state.value ?: return
        if (!current.hasPrevious) return
        val prevIndex = current.currentSongIndex - 1
        _state.value = current.copy(currentSongIndex = prevIndex, isPlaying = false)
        _scrollResetSignal.value += 1
        savedStateHandle["pulse_song_index"] = prevIndex
        val prevSongId = current.songs.getOrNull(prevIndex)?.song?.id
        observePixelsPerBeatForSong(prevSongId)
        pushCloudState()
    }

    private var pixelsPerBeatJob: Job? = null

    /**
     * A null id returns before the cancel, so the previous song's observer and value stay in
     * place.
     */
    private fun observePixelsPerBeatForSong(songId: String?) {
        if (songId == null) return
        // The previous song's observer ends, so it can't write its calibration over this one's.
        pixelsPerBeatJob?.cancel()
        pixelsPerBeatJob = viewModelScope.launch {
            songRepository.observePixelsPerBeat(songId).collect { ppb ->
                _pixelsPerBeat.value = ppb
            }
        }
    }

    /**
     * The engine is stopped here explicitly, besides the cancellation of the viewModelScope
     * collectors, and the pusher is reset after it.
     */
    override fun onCleared() {
        super.onCleared()
        pulseEngine?.stop()
        pulseEngine = null
        cloudLivePusher.reset()
    }

    /**
     * Builds the ViewModel from repositories held by the application; the caller supplies only
     * setlistId.
     */
    class Factory(private val setlistId: String) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(
            modelClass: Class<T>,
            extras: CreationExtras,
        ): T {
            // The cast throws ClassCastException if the application is not a NorveTraApplication.
            val application =
                extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as NorveTraApplication
            // This handle is where the saved song index is read and written, which lets it outlive
            // process death.
            val savedStateHandle = extras.createSavedStateHandle()
            @Suppress("UNCHECKED_CAST")
            return PulsePerformanceViewModel(
                setlistRepository = application.setlistRepository,
                songRepository = application.songRepository,
                syncRepository = application.syncRepository,
                performanceStateRepo = application.performanceStateRepository,
                context = application.applicationContext,
                savedStateHandle = savedStateHandle,
                setlistId = setlistId,
            ) as T
        }
    }
}
