/*
 * Turns onset timestamps into a displayed tempo, a confidence level and a stream of beat times.
 * feedOnset converts each gap between onsets into an instant BPM and tests the onset against the
 * beat grid of the reference tempo. A hit refines the reference. A miss starts or feeds a
 * candidate tempo, which replaces the reference only after tempoChangeBeats grid hits of its own.
 * Confidence becomes LOCKED after warmupBeats accepted onsets, and a coroutine started by
 * startLossMonitor turns it to LOST when onsets stop. reset returns every field to its initial
 * sentinel and stops that coroutine.
 */
package com.norvetra.pulse.tracking

import com.norvetra.pulse.model.PulseConfidence
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Tracks tempo stability using a 3-tier model:
 *
 * 1. REFERENCE BPM: committed display tempo.
 * 2. BEAT PHASE: is this onset on the predicted beat grid?
 * 3. GLOBAL TEMPO CHANGE: only when the whole room moves together.
 */
class TempoTracker(
    private val bpmMin: Int = 40,
    private val bpmMax: Int = 220,
    private val emaAlpha: Double = 0.4,
    val warmupBeats: Int = 6,
    private val tempoChangeBeats: Int = 5,
    private val phaseTolerance: Double = 0.2,
    private val maxLookahead: Int = 4,
    private val signalLossTimeoutMs: Long = 3000L,
    internal val lossCheckIntervalMs: Long = 500L,
    private val clock: () -> Long = System::currentTimeMillis
) {
    /**
     * Stays null until the first in-range interval arrives, and afterwards holds the rounded
     * reference tempo.
     */
    private val _bpm = MutableStateFlow<Int?>(null)
    val bpm: StateFlow<Int?> = _bpm

    private val _confidence = MutableStateFlow(PulseConfidence.SEARCHING)
    val confidence: StateFlow<PulseConfidence> = _confidence

    /**
     * With no replay, collectors only see beats emitted after they subscribe. Once 64 beats are
     * waiting, the oldest is dropped so emitting never suspends.
     */
    private val _beatEvents = MutableSharedFlow<Long>(
        replay = 0, extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val beatEvents: SharedFlow<Long> = _beatEvents

    // Long.MIN_VALUE / 2 marks "no time recorded yet"
    private var referenceBpm: Double? = null
    private var lastReferenceBeatTime: Long = Long.MIN_VALUE / 2

    /**
     * A competing tempo built from off-grid onsets. candidateCount counts its consecutive grid
     * hits, and the reference is never touched until the count reaches tempoChangeBeats.
     */
    private var candidateBpm: Double? = null
    private var candidateCount: Int = 0
    private var lastCandidateBeatTime: Long = Long.MIN_VALUE / 2

    /**
     * Counts onsets that passed the BPM range filter, whether they were on or off phase. This
     * count drives the LOCKED state.
     */
    private var validOnsetCount = 0
    /** When set, receives structured log messages for each beat decision. */
    var log: ((String) -> Unit)? = null

    /**
     * Moves on every onset except one at the same or an earlier time, including out-of-range ones.
     * The loss check measures silence from this value.
     */
    var lastOnsetTime: Long = Long.MIN_VALUE / 2
        private set

    /** Call with every onset event from the onset detector. */
    fun feedOnset(timestampMs: Long) {
        // The first onset only sets the anchor, because no interval exists yet.
        if (lastOnsetTime == Long.MIN_VALUE / 2) {
            lastOnsetTime = timestampMs
            return
        }

        val intervalMs = timestampMs - lastOnsetTime
        if (intervalMs <= 0) return

        // A 500 ms gap gives 120 BPM. A 200 ms gap gives 300 BPM, which is above the default 220
        // limit, so that onset only moves the anchor.
        val instantBpm = 60_000.0 / intervalMs
        if (instantBpm < bpmMin || instantBpm > bpmMax) {
            lastOnsetTime = timestampMs
            return
        }

        lastOnsetTime = timestampMs

        val ref = referenceBpm
        // The first accepted interval becomes the reference directly, with no smoothing.
        if (ref == null) {
            referenceBpm = instantBpm
            lastReferenceBeatTime = timestampMs
            _bpm.value = instantBpm.roundToInt()
            emitBeat(timestampMs)
            incrementOnsetCount()
            return
        }

        val refIntervalMs = 60_000.0 / ref
        val onPhaseN = isOnPhase(timestampMs, lastReferenceBeatTime, refIntervalMs)

        if (onPhaseN != null) {
            // Dividing by n lets skipped beats still count. With a 120 BPM reference (500 ms), an
            // onset 1010 ms after the anchor gives n=2 and 505 ms, or about 118.8 BPM. The moving
            // average gives 0.4·118.8+0.6·120 ≈ 119.5, which is displayed as 120.
            val actualInterval = (timestampMs - lastReferenceBeatTime).toDouble() / onPhaseN
            val actualBpm = 60_000.0 / actualInterval
            referenceBpm = emaAlpha * actualBpm + (1 - emaAlpha) * ref
            _bpm.value = referenceBpm!!.roundToInt()
            lastReferenceBeatTime = timestampMs
            log?.invoke("ON-PHASE n=$onPhaseN actualBpm=%.1f ref=%.1f → display=${_bpm.value}".format(actualBpm, referenceBpm))
            // A grid hit discards the candidate, so a tempo change needs its off-grid onsets
            // without a reference hit in between.
            candidateBpm = null
            candidateCount = 0
            lastCandidateBeatTime = Long.MIN_VALUE / 2
            emitBeat(timestampMs)
        } else {
            log?.invoke("OFF-PHASE instantBpm=%.1f ref=%.1f".format(instantBpm, ref))
            val cand = candidateBpm
            if (cand != null && lastCandidateBeatTime != Long.MIN_VALUE / 2) {
                val candIntervalMs = 60_000.0 / cand
                val candOnPhaseN = isOnPhase(timestampMs, lastCandidateBeatTime, candIntervalMs)
                if (candOnPhaseN != null) {
                    val actualInterval = (timestampMs - lastCandidateBeatTime).toDouble() / candOnPhaseN
                    val actualBpm = 60_000.0 / actualInterval
                    candidateBpm = emaAlpha * actualBpm + (1 - emaAlpha) * cand
                    candidateCount++
                    lastCandidateBeatTime = timestampMs
                    // Promotion makes the display jump to the candidate tempo. No beat event is
                    // emitted on this path.
                    if (candidateCount >= tempoChangeBeats) {
                        referenceBpm = candidateBpm
                        lastReferenceBeatTime = timestampMs
                        _bpm.value = candidateBpm!!.roundToInt()
                        candidateBpm = null
                        candidateCount = 0
                        lastCandidateBeatTime = Long.MIN_VALUE / 2
                    }
                } else {
                    // An onset that misses both grids starts a new candidate from its own instant
                    // BPM.
                    candidateBpm = instantBpm
                    candidateCount = 1
                    lastCandidateBeatTime = timestampMs
                }
            } else {
                candidateBpm = instantBpm
                candidateCount = 1
                lastCandidateBeatTime = timestampMs
            }
        }

        incrementOnsetCount()
    }

    private fun incrementOnsetCount() {
        validOnsetCount++
        if (validOnsetCount >= warmupBeats && _confidence.value != PulseConfidence.LOCKED) {
            _confidence.value = PulseConfidence.LOCKED
        }
    }

    /**
     * Returns the smallest n for which the onset lies within phaseTolerance of a beat interval
     * from the nth predicted beat. For example, a 500 ms interval gives ±100 ms around 500, 1000,
     * 1500 and 2000 ms after the anchor.
     */
    private fun isOnPhase(onsetTime: Long, anchorTime: Long, intervalMs: Double): Int? {
        if (anchorTime == Long.MIN_VALUE / 2) return null
        val tolerance = phaseTolerance * intervalMs
        for (n in 1..maxLookahead) {
            val expectedTime = anchorTime + (n * intervalMs).toLong()
            val deviation = abs(onsetTime - expectedTime)
            if (deviation <= tolerance) return n
        }
        return null
    }

    private fun emitBeat(timestampMs: Long) {
        _beatEvents.tryEmit(timestampMs)
    }

    // ── Signal loss monitor ───────────────────────────────────────────────────

    private var lossMonitorJob: Job? = null

    fun startLossMonitor(scope: CoroutineScope) {
        // A second call while the coroutine is running does nothing.
        if (lossMonitorJob?.isActive == true) return
        lossMonitorJob = scope.launch {
            while (true) {
                delay(lossCheckIntervalMs)
                checkSignalLoss(clock())
            }
        }
    }

    fun stopLossMonitor() {
        lossMonitorJob?.cancel()
        lossMonitorJob = null
    }

    internal fun checkSignalLoss(currentTimeMs: Long) {
        // Only LOCKED can become LOST, so SEARCHING persists through silence. With the defaults, a
        // last onset at 10000 and a check at 13001 gives LOST. Since checks run every 500 ms,
        // detection can take up to about 3.5 s.
        if (_confidence.value != PulseConfidence.LOCKED) return
        if (lastOnsetTime == Long.MIN_VALUE / 2) return
        if (currentTimeMs - lastOnsetTime > signalLossTimeoutMs) {
            _confidence.value = PulseConfidence.LOST
        }
    }

    internal fun simulateSignalLossCheck(currentTimeMs: Long) = checkSignalLoss(currentTimeMs)

    /**
     * This also stops the monitor, so startLossMonitor has to be called again afterwards.
     */
    fun reset() {
        stopLossMonitor()
        _bpm.value = null
        _confidence.value = PulseConfidence.SEARCHING
        referenceBpm = null
        lastReferenceBeatTime = Long.MIN_VALUE / 2
        candidateBpm = null
        candidateCount = 0
        lastCandidateBeatTime = Long.MIN_VALUE / 2
        validOnsetCount = 0
        lastOnsetTime = Long.MIN_VALUE / 2
    }
}
