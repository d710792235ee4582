package com.norvetra.pulse

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.util.Log
import com.norvetra.pulse.audio.AudioSource
import com.norvetra.pulse.audio.MicAudioSource
import com.norvetra.pulse.audio.UsbAudioSource
import com.norvetra.pulse.detection.EnergyOnsetDetector
import com.norvetra.pulse.model.AudioSourceType
import com.norvetra.pulse.model.PulseConfidence
import com.norvetra.pulse.tracking.TempoTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch

/**
 * Top-level orchestrator for the Pulse engine.
 *
 * Selects the audio source (USB-C DAC preferred, phone mic fallback),
 * wires it into EnergyOnsetDetector → TempoTracker, and exposes
 * tempo/confidence StateFlows to the UI.
 *
 * Usage:
 *   val engine = PulseEngine(context)
 *   engine.start(scope)
 *   // observe engine.bpmFlow, engine.confidenceFlow
 *   engine.stop()
 */
class PulseEngine(
    private val context: Context,
    private val minBpm: Int = 40,
    private val maxBpm: Int = 220
) {
    companion object {
        private const val TAG = "PulseEngine"
    }

    // Downstream state — collectors use these
    val bpmFlow: StateFlow<Int?>
        get() = _bpmFlow
    /**
     * Null means no tempo has been established yet, or the pipeline has been stopped.
     */
    private val _bpmFlow = MutableStateFlow<Int?>(null)

    val confidenceFlow: StateFlow<PulseConfidence>
        get() = _confidenceFlow
    private val _confidenceFlow = MutableStateFlow(PulseConfidence.SEARCHING)

    // Beat events — one timestamp per beat reported by the tracker.
    val beatFlow: SharedFlow<Long>
        get() = _beatFlow
    /**
     * The 64-slot buffer with DROP_OLDEST means tryEmit below never fails; a slow collector loses
     * the oldest beat timestamps instead of stalling the tracker.
     */
    private val _beatFlow = MutableSharedFlow<Long>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    private var audioSource: AudioSource? = null
    private var detector: EnergyOnsetDetector? = null
    private var tracker: TempoTracker? = null
    private var onsetCollectJob: Job? = null
    // Parent of everything one pipeline starts; stopPipeline cancels it, so no collector or sharing
    // coroutine of an old tracker outlives a restart or stop().
    private var pipelineJob: Job? = null

    // Scope used for pipeline wiring — retained so device-change callbacks can restart
    private var engineScope: CoroutineScope? = null

    private val audioManager: AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // AudioSourceType — which source is currently active (for UI display)
    val audioSourceFlow: StateFlow<AudioSourceType>
        get() = _audioSourceFlow
    private val _audioSourceFlow = MutableStateFlow(AudioSourceType.PHONE_MIC)

    // Registered audio-device callback — fires on USB attach/detach
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<AudioDeviceInfo>) {
            // Only USB input devices trigger a restart; other device changes leave the pipeline
            // running.
            val hasUsb = addedDevices.any { it.isUsbAudioInput() }
            if (hasUsb) {
                Log.d(TAG, "USB-C audio device added — restarting pipeline")
                // A null scope means the engine is stopped, so the device change is ignored.
                val scope = engineScope
                if (scope != null) restart(scope)
            }
        }
        override fun onAudioDevicesRemoved(removedDevices: Array<AudioDeviceInfo>) {
            val hadUsb = removedDevices.any { it.isUsbAudioInput() }
            if (hadUsb) {
                Log.d(TAG, "USB-C audio device removed — restarting pipeline")
                val scope = engineScope
                if (scope != null) restart(scope)
            }
        }
    }

    /**
     * Start the pipeline. Selects audio source based on device availability,
     * wires EnergyOnsetDetector and TempoTracker in the provided scope.
     *
     * Also registers an AudioDeviceCallback so the pipeline restarts
     * automatically when a USB-C DAC is attached or detached mid-session.
     */
    fun start(scope: CoroutineScope) {
        engineScope = scope
        // A null handler delivers callbacks on the main looper. Registration also reports devices
        // already attached, so a USB input present at start triggers one restart.
        audioManager.registerAudioDeviceCallback(deviceCallback, null)
        startPipeline(scope)
    }

    /**
     * Stop everything cleanly.
     */
    fun stop() {
        // Unregister before teardown so a device change cannot restart the pipeline while it is
        // being stopped.
        audioManager.unregisterAudioDeviceCallback(deviceCallback)
        stopPipeline()
        // Clearing the scope turns any callback still queued after stop() into a no-op.
        engineScope = null
    }

    // -----------------------------------------------------------------------
    // Internal pipeline lifecycle
    // -----------------------------------------------------------------------

    private fun startPipeline(parentScope: CoroutineScope) {
        val scope = CoroutineScope(parentScope.coroutineContext + Job(parentScope.coroutineContext[Job]).also { pipelineJob = it })
        // The first USB input returned wins; the phone mic is used only when none is attached.
        val usbDevice = findUsbAudioInputDevice()
        val (source, selectedType) = if (usbDevice != null) {
            Log.d(TAG, "USB-C DAC detected: ${usbDevice.productName} — using UsbAudioSource")
            UsbAudioSource(usbDevice) to AudioSourceType.USB_C_DAC
        } else {
            Log.d(TAG, "No USB-C DAC — using phone mic")
            MicAudioSource() to AudioSourceType.PHONE_MIC
        }
        _audioSourceFlow.value = selectedType
        audioSource = source

        // With WhileSubscribed and no replay, the source's audioFlow is collected only while the
        // detector is subscribed, and frames emitted before it subscribes are not delivered later.
        val shared = source.audioFlow.shareIn(
            scope = scope,
            started = SharingStarted.WhileSubscribed(),
            replay = 0
        )

        val newDetector = EnergyOnsetDetector().also { det ->
            det.log = { msg -> Log.d("PulseOnset", msg) }
            det.start(scope, shared)
        }
        detector = newDetector

        val newTracker = TempoTracker(minBpm, maxBpm).also { trk ->
            trk.log = { msg -> Log.d("PulseTracker", msg) }
            trk.startLossMonitor(scope)
        }
        tracker = newTracker

        // This job is kept so stopPipeline can cancel onset delivery before the tracker is torn
        // down.
        onsetCollectJob = scope.launch {
            newDetector.onsets.collect { event -> newTracker.feedOnset(event) }
        }

        scope.launch { newTracker.bpm.collect { _bpmFlow.value = it } }
        scope.launch { newTracker.confidence.collect { _confidenceFlow.value = it } }
        scope.launch { newTracker.beatEvents.collect { ts -> _beatFlow.tryEmit(ts) } }
    }

    /**
     * Tear down the audio source, detector, and tracker.
     * Cancels the onset-collection coroutine first.
     */
    private fun stopPipeline() {
        // Cancel collection job first so no further feedOnset() calls are started.
        onsetCollectJob?.cancel()
        onsetCollectJob = null
        pipelineJob?.cancel()
        pipelineJob = null

        tracker?.reset()
        tracker?.stopLossMonitor()
        tracker = null

        detector?.stop()
        detector = null

        audioSource?.stop()
        audioSource = null

        // Clearing these means collectors see no tempo and SEARCHING while a restart picks a new
        // source.
        _bpmFlow.value = null
        _confidenceFlow.value = PulseConfidence.SEARCHING
    }

    /**
     * Restart the pipeline in response to a USB-C device change.
     * Stops then re-starts from within the same scope.
     */
    private fun restart(scope: CoroutineScope) {
        stopPipeline()
        startPipeline(scope)
    }

    // -----------------------------------------------------------------------
    // Device discovery
    // -----------------------------------------------------------------------

    private fun findUsbAudioInputDevice(): AudioDeviceInfo? =
        audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            .firstOrNull { it.isUsbAudioInput() }
}

/**
 * Both plain USB devices and USB headsets count as USB audio inputs.
 */
private fun AudioDeviceInfo.isUsbAudioInput(): Boolean =
    type == AudioDeviceInfo.TYPE_USB_DEVICE ||
    type == AudioDeviceInfo.TYPE_USB_HEADSET
