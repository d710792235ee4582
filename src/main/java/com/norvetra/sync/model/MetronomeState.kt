/*
 * Immutable metronome snapshot; every field defaults to zero or false.
 */
package com.norvetra.sync.model

data class MetronomeState(
    val bpm: Int = 0,
    val isRunning: Boolean = false,
    val currentBeat: Int = 0
)
