/*
 * Runs a metronome that takes its beat timing from an Android AudioTrack's playback head instead
 * of a wall clock. Each start call first tears down any earlier session through stop, then builds
 * a streaming mono 16-bit track. It launches two coroutines in the given scope: one keeps feeding
 * silence so the head advances, the other polls the head every 10 ms and publishes beat numbers.
 * Beats go out on beatEvents, the latest beat goes into state, and stop ends both loops and
 * releases the track.
 */
package com.norvetra.sync.manager

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.norvetra.sync.model.MetronomeState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MetronomeManager(private val scope: CoroutineScope) {
    private val _state = MutableStateFlow(MetronomeState())
    val state: StateFlow<MetronomeState> = _state

    /**
     * The 16-slot buffer lets emit go on without waiting until a subscriber falls more than 16
     * beats behind.
     */
    private val _beatEvents = MutableSharedFlow<Int>(extraBufferCapacity = 16)
    val beatEvents: SharedFlow<Int> = _beatEvents

    private var audioTrack: AudioTrack? = null
    /**
     * Both coroutine loops check this flag, so stop setting it false ends them even before
     * cancellation takes effect.
     */
    private var isRunning = false
    private var silenceJob: Job? = null
    private var beatJob: Job? = null
    private val sampleRate = 48000

    fun start(bpm: Int) {
        // Calling stop first means a restart never leaves an older track or loop running next to
        // the new one.
        stop()

        // Create a minimal audio track whose playback position
        // gives accurate timing for beat synchronization
        val bufferSize = AudioTrack.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        ) * 2

        audioTrack = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(bufferSize)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()

        audioTrack?.play()
        // This is set before either job launches, because each loop exits at once if it sees
        // false.
        isRunning = true

        _state.value = MetronomeState(bpm, true, 0)

        // Write silence to keep track running
        silenceJob = scope.launch(Dispatchers.IO) {
            // 4800 samples is 100 ms at 48000 Hz. In stream mode write blocks while the buffer is
            // full, which paces this loop to playback speed.
            val silenceBuffer = ShortArray(sampleRate / 10) // 100ms of silence
            while (isActive && isRunning) {
                audioTrack?.write(silenceBuffer, 0, silenceBuffer.size)
            }
        }

        // Track beats using audio position
        beatJob = scope.launch(Dispatchers.Default) {
            // With one channel, frames and samples are the same. At 120 bpm this gives 48000 * 60
            // / 120 = 24000 samples, or 0.5 s per beat. A bpm of 0 gives Infinity, which toLong
            // clamps to Long.MAX_VALUE, so only beat 0 ever fires.
            val samplesPerBeat = (sampleRate * 60.0 / bpm).toLong()
            var nextBeatSample = samplesPerBeat
            var beatNumber = 1

            // Emit first beat immediately
            _beatEvents.emit(0)

            while (isActive && isRunning) {
                // A null track reads as position 0, so no beat fires.
                val currentSample = audioTrack?.playbackHeadPosition?.toLong() ?: 0L

                // Only one beat is emitted per poll. If the head has jumped past several beats,
                // the rest come out on later polls, 10 ms apart.
                if (currentSample >= nextBeatSample) {
                    _beatEvents.emit(beatNumber)
                    _state.value = MetronomeState(bpm, true, beatNumber)
                    beatNumber++
                    nextBeatSample += samplesPerBeat
                }

                delay(10) // Check every 10ms
            }
        }
    }

    fun startWithPhase(bpm: Int, phaseOffset: Float) {
        stop()

        val bufferSize = AudioTrack.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        ) * 2

        audioTrack = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(bufferSize)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()

        audioTrack?.play()
        isRunning = true

        _state.value = MetronomeState(bpm, true, 0)

        // Write silence to keep track running
        silenceJob = scope.launch(Dispatchers.IO) {
            val silenceBuffer = ShortArray(sampleRate / 10)
            while (isActive && isRunning) {
                audioTrack?.write(silenceBuffer, 0, silenceBuffer.size)
            }
        }

        // Track beats using audio position with phase offset
        beatJob = scope.launch(Dispatchers.Default) {
            val samplesPerBeat = (sampleRate * 60.0 / bpm).toLong()
            // The phase pulls the first beat earlier. For example, 0.25 at 120 bpm is 6000
            // samples, so beat 1 lands at sample 18000 and later beats every 24000 samples after
            // that.
            val phaseOffsetSamples = (phaseOffset * samplesPerBeat).toLong()
            var nextBeatSample = samplesPerBeat - phaseOffsetSamples

            var beatNumber = 1

            // Emit first beat immediately
            _beatEvents.emit(0)

            while (isActive && isRunning) {
                val currentSample = audioTrack?.playbackHeadPosition?.toLong() ?: 0L

                if (currentSample >= nextBeatSample) {
                    _beatEvents.emit(beatNumber)
                    _state.value = MetronomeState(bpm, true, beatNumber)
                    beatNumber++
                    nextBeatSample += samplesPerBeat
                }

                delay(10)
            }
        }
    }

    fun stop() {
        isRunning = false
        silenceJob?.cancel()
        beatJob?.cancel()
        // The track is stopped and released only after both jobs are cancelled, and the field is
        // then cleared. A second call finds it null and only resets state.
        audioTrack?.stop()
        audioTrack?.release()
        audioTrack = null
        _state.value = MetronomeState(0, false, 0)
    }
}
