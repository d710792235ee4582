/*
 * Closed set of sync commands, where each subtype reports a fixed integer code taken from the
 * companion constants, so a receiver can branch on commandType or match the subtypes exhaustively.
 */
package com.norvetra.sync.model

sealed class SyncCommand {
    /**
     * Each of the eight subtypes overrides this with a different value from 1 to 8, so the code
     * alone identifies the subtype.
     */
    abstract val commandType: Int

    data class StartSong(
        val songId: String,
        val setlistIndex: Int,
    ) : SyncCommand() {
        override val commandType = START_SONG
    }

    data object NextSong : SyncCommand() {
        override val commandType = NEXT_SONG
    }

    data object PreviousSong : SyncCommand() {
        override val commandType = PREVIOUS_SONG
    }

    data object Stop : SyncCommand() {
        override val commandType = STOP
    }

    data class ScrollTo(val position: Float) : SyncCommand() {
        override val commandType = SCROLL_TO
    }

    data object Join : SyncCommand() {
        override val commandType = JOIN
    }

    data class MetronomeStart(
        val startTimestamp: Long,
        val bpm: Int,
    ) : SyncCommand() {
        override val commandType = METRONOME_START
    }

    data object MetronomeStop : SyncCommand() {
        override val commandType = METRONOME_STOP
    }

    /**
     * The codes are compile-time constants on the companion, so they are usable without an
     * instance; for example, SyncCommand.STOP is 4.
     */
    companion object {
        const val START_SONG = 1
        const val NEXT_SONG = 2
        const val PREVIOUS_SONG = 3
        const val STOP = 4
        const val SCROLL_TO = 5
        const val JOIN = 6
        const val METRONOME_START = 7
        const val METRONOME_STOP = 8
    }
}
