/*
 * Turns a flow of sample frames into onset timestamps by comparing each frame's mean squared
 * amplitude with the average of the frames before it. start launches one collecting coroutine that
 * passes each frame to processFrame, which publishes the clock time to onsets and onOnsetDetected.
 * The energy window and last onset time persist across frames and are cleared by stop, so after a
 * restart no onset can fire until windowSize frames have arrived again.
 */
package com.norvetra.pulse.detection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

class EnergyOnsetDetector(
    private val windowSize: Int = 10,
    private val thresholdMultiplier: Double = 5.0,
    private val minOnsetIntervalMs: Long = 250,
    private val minEnergyThreshold: Double = 2_000_000.0,
    private val clock: () -> Long = System::currentTimeMillis,
) : OnsetDetector {

    var log: ((String) -> Unit)? = null

    internal var onOnsetDetected: ((Long) -> Unit)? = null

    /**
     * With DROP_OLDEST, tryEmit never fails: a collector more than 64 values behind loses the
     * oldest timestamps, and late subscribers get no replay.
     */
    private val _onsets = MutableSharedFlow<Long>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val onsets: SharedFlow<Long> = _onsets

    private val energyWindow = ArrayDeque<Double>(windowSize)
    // Half of Long.MIN_VALUE so that "now - lastOnsetTime" cannot overflow
    private var lastOnsetTime = Long.MIN_VALUE / 2
    private var processingJob: Job? = null

    override fun start(scope: CoroutineScope, audioFlow: Flow<ShortArray>) {
        // A second start while collecting is ignored, including its new flow.
        if (processingJob?.isActive == true) return
        processingJob = scope.launch {
            audioFlow.collect { frame -> processFrame(frame) }
        }
    }

    override fun stop() {
        processingJob?.cancel()
        processingJob = null
        energyWindow.clear()
        lastOnsetTime = Long.MIN_VALUE / 2
    }

    internal fun processFrame(frame: ShortArray) {
        val energy = computeMeanSquared(frame)

        // The frame is judged against the previous windowSize energies before it is added. With
        // the defaults, an average of 1,000,000 and energy 6,000,000 beats both 5,000,000 and the
        // 2,000,000 floor, but 1,800,000 over an average of 300,000 fails the floor.
        if (energyWindow.size >= windowSize) {
            val avg = energyWindow.average()
            val now = clock()
            val isAboveThreshold = avg > 0 &&
                energy > minEnergyThreshold &&
                energy > thresholdMultiplier * avg
            val isNotTooSoon = now - lastOnsetTime >= minOnsetIntervalMs

            if (isAboveThreshold && isNotTooSoon) {
                log?.invoke("ONSET energy=%.0f avg=%.0f ratio=%.1f interval=%dms"
                    .format(energy, avg, energy / avg, now - lastOnsetTime))
                lastOnsetTime = now
                _onsets.tryEmit(now)
                onOnsetDetected?.invoke(now)
            }
        }

        // Keeps the window at windowSize entries, oldest first.
        if (energyWindow.size >= windowSize) energyWindow.removeFirst()
        energyWindow.addLast(energy)
    }

    private fun computeMeanSquared(frame: ShortArray): Double {
        var sum = 0.0
        for (s in frame) sum += s.toDouble() * s
        return sum / frame.size
    }
}
