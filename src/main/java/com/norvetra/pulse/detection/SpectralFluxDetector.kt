/*
 * Finds onsets from rises in the magnitude spectrum between consecutive frames. Each collected
 * frame is fitted to frameSize and turned into a spectrum by FFT.magnitudeSpectrumWithHann. The
 * bin-by-bin increases over the previous spectrum form a flux value, which is tested against a
 * median of recent flux values and a minimum spacing. The previous spectrum, the flux window and
 * the last onset time persist across frames, and stop clears them.
 */
package com.norvetra.pulse.detection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * Detects onsets using spectral flux: the sum of positive spectral differences
 * between consecutive frames.
 */
class SpectralFluxDetector(
    private val frameSize: Int = 1024,
    private val thresholdMultiplier: Double = 1.5,
    private val minOnsetIntervalMs: Long = 150L,
    private val clock: () -> Long = System::currentTimeMillis,
) : OnsetDetector {

    companion object {
        /**
         * Detection waits until four flux values exist, which is the fifth frame after a start.
         */
        private const val FLUX_WINDOW_SIZE = 16
        private const val FLUX_WINDOW_MIN = 4
    }

    internal var onOnsetDetected: ((Long) -> Unit)? = null

    private val _onsets = MutableSharedFlow<Long>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val onsets: SharedFlow<Long> = _onsets

    private var prevSpectrum: FloatArray? = null
    private val fluxWindow = ArrayDeque<Double>(FLUX_WINDOW_SIZE)
    // Half of Long.MIN_VALUE so that "now - lastOnsetTime" cannot overflow
    private var lastOnsetTime = Long.MIN_VALUE / 2
    private var processingJob: Job? = null

    override fun start(scope: CoroutineScope, audioFlow: Flow<ShortArray>) {
        if (processingJob?.isActive == true) return
        processingJob = scope.launch {
            audioFlow.collect { frame -> processFrame(frame) }
        }
    }

    override fun stop() {
        processingJob?.cancel()
        processingJob = null
        prevSpectrum = null
        fluxWindow.clear()
        lastOnsetTime = Long.MIN_VALUE / 2
    }

    internal fun processFrame(frame: ShortArray) {
        // Shorter frames are zero-padded and longer ones truncated, so every spectrum has the same
        // length and prev[i] stays in range.
        val floatFrame = FloatArray(frameSize) { i ->
            if (i < frame.size) frame[i].toFloat() else 0f
        }
        val spectrum = FFT.magnitudeSpectrumWithHann(floatFrame)

        val prev = prevSpectrum
        if (prev != null) {
            var flux = 0.0
            for (i in spectrum.indices) {
                val diff = spectrum[i] - prev[i]
                // Only increases count, so a decaying sound adds no flux.
                if (diff > 0) flux += diff
            }

            if (fluxWindow.size >= FLUX_WINDOW_SIZE) fluxWindow.removeFirst()
            fluxWindow.addLast(flux)

            if (fluxWindow.size >= FLUX_WINDOW_MIN) {
                // Unlike the energy detector, the current flux is already in the window. With a
                // window of 10, 12, 11 and 40, the median is 11.5 and the threshold is 17.25, so
                // 40 fires. If the median is 0, any positive flux passes.
                val threshold = fluxWindow.median() * thresholdMultiplier
                val now = clock()
                val isAboveThreshold = flux > threshold
                val isNotTooSoon = now - lastOnsetTime >= minOnsetIntervalMs

                if (isAboveThreshold && isNotTooSoon) {
                    lastOnsetTime = now
                    _onsets.tryEmit(now)
                    onOnsetDetected?.invoke(now)
                }
            }
        }

        // The first frame after start or stop only sets this reference.
        prevSpectrum = spectrum
    }

    private fun Collection<Double>.median(): Double {
        val sorted = sorted()
        val n = sorted.size
        return if (n % 2 == 1) sorted[n / 2]
        else (sorted[n / 2 - 1] + sorted[n / 2]) / 2.0
    }
}
