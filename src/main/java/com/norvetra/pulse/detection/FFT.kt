package com.norvetra.pulse.detection

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Radix-2 FFT for [SpectralFluxDetector]. The frame length must be a power of two.
 */
object FFT {

    /** Applies a Hann window to [frame] and returns the magnitudes of its first n/2 bins. */
    fun magnitudeSpectrumWithHann(frame: FloatArray): FloatArray {
        val n = frame.size
        require(n > 0 && n and (n - 1) == 0) { "Frame length must be a power of two: $n" }
        val re = DoubleArray(n) { i -> frame[i] * 0.5 * (1 - cos(2 * PI * i / n)) }
        val im = DoubleArray(n)

        // Bit-reversal permutation
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j xor bit
            if (i < j) {
                re[i] = re[j].also { re[j] = re[i] }
            }
        }

        // Butterflies
        var len = 2
        while (len <= n) {
            val angle = -2 * PI / len
            for (start in 0 until n step len) {
                for (k in 0 until len / 2) {
                    val wr = cos(angle * k)
                    val wi = sin(angle * k)
                    val a = start + k
                    val b = a + len / 2
                    val tr = re[b] * wr - im[b] * wi
                    val ti = re[b] * wi + im[b] * wr
                    re[b] = re[a] - tr
                    im[b] = im[a] - ti
                    re[a] += tr
                    im[a] += ti
                }
            }
            len = len shl 1
        }

        return FloatArray(n / 2) { k -> sqrt(re[k] * re[k] + im[k] * im[k]).toFloat() }
    }
}
