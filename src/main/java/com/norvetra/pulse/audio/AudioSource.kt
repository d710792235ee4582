package com.norvetra.pulse.audio

import kotlinx.coroutines.flow.Flow

/**
 * Abstraction over a PCM audio stream.
 *
 * Implementations emit short chunks of raw PCM audio as ShortArray via
 * a [Flow]. The collector should not block.
 */
interface AudioSource {
    /** Flow of PCM sample frames (16-bit signed, mono, at the source's sample rate). */
    val audioFlow: Flow<ShortArray>

    /** Release hardware resources. Safe to call multiple times. */
    fun stop()
}
