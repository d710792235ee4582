package com.norvetra.pulse.model

/**
 * LOST returns to LOCKED on the next valid onset; only reset() gives SEARCHING.
 */
enum class PulseConfidence {
    LOCKED,     // receiving consistent beats from music
    SEARCHING,  // pipeline started, waiting for first beats
    LOST        // was locked but music stopped
}
