/*
 * Lists instrument roles; fromString matches names ignoring case and returns null when none match.
 */
package com.norvetra.data.model

/** Instrument roles. */
enum class InstrumentRole {
    GUITAR, BASS, DRUMS, VOCALS, KEYS;

    companion object {
        fun fromString(value: String): InstrumentRole? =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
    }
}
