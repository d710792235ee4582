/*
 * Serializes a sync message to a fixed binary layout and parses it back. Each message starts with
 * a 17-byte header: sequence number, timestamp and one command-type byte. A payload follows whose
 * shape depends on the command: StartSong writes a length-prefixed UTF-8 song id and a setlist
 * index, ScrollTo one float, and MetronomeStart a long timestamp and an int bpm. Other commands
 * carry no payload. toByteArray sizes the buffer before writing, so its two when blocks must
 * agree, and fromByteArray must read the fields in the same order.
 */
package com.norvetra.sync.model

import java.nio.ByteBuffer

data class SyncMessage(
    val sequenceNumber: Long,
    val timestamp: Long,
    val command: SyncCommand
) {
    fun toByteArray(): ByteArray {
        // Payload size only; for songId "ab" this gives 4 + 2 + 4 = 10, so the whole message is 27
        // bytes.
        val commandBytes = when (command) {
            is SyncCommand.StartSong -> {
                val songIdBytes = command.songId.toByteArray(Charsets.UTF_8)
                4 + songIdBytes.size + 4 // length + songId + setlistIndex
            }
            is SyncCommand.ScrollTo -> 4 // float
            is SyncCommand.MetronomeStart -> 8 + 4 // startTimestamp + bpm
            else -> 0
        }

        // The header is 8 + 8 + 1 = 17 bytes. The buffer is allocated to the exact size, so a
        // write beyond this count throws.
        val buffer = ByteBuffer.allocate(8 + 8 + 1 + commandBytes)
        buffer.putLong(sequenceNumber)
        buffer.putLong(timestamp)
        buffer.put(command.commandType.toByte())

        when (command) {
            is SyncCommand.StartSong -> {
                // Encodes the id again, and the byte count here must match the one used for sizing
                // above.
                val songIdBytes = command.songId.toByteArray(Charsets.UTF_8)
                buffer.putInt(songIdBytes.size)
                buffer.put(songIdBytes)
                buffer.putInt(command.setlistIndex)
            }
            is SyncCommand.ScrollTo -> {
                buffer.putFloat(command.position)
            }
            is SyncCommand.MetronomeStart -> {
                buffer.putLong(command.startTimestamp)
                buffer.putInt(command.bpm)
            }
            else -> { }
        }

        // The backing array is returned whole, which is correct only because every allocated byte
        // has been written. ByteBuffer's default big-endian order is used on both sides.
        return buffer.array()
    }

    companion object {
        fun fromByteArray(bytes: ByteArray): SyncMessage {
            val buffer = ByteBuffer.wrap(bytes)
            val sequenceNumber = buffer.long
            val timestamp = buffer.long
            // get() returns a signed byte, so type values above 127 come back negative after
            // toInt.
            val commandType = buffer.get().toInt()

            val command = when (commandType) {
                SyncCommand.START_SONG -> {
                    val songIdLength = buffer.int
                    // This runs after the length int is read, so remaining() counts only the bytes
                    // left for the id and the setlist index. Without it a corrupt length could
                    // allocate a huge array or underflow.
                    if (songIdLength < 0 || songIdLength > buffer.remaining()) {
                        throw IllegalArgumentException("Invalid song id length: $songIdLength")
                    }
                    val songIdBytes = ByteArray(songIdLength)
                    buffer.get(songIdBytes)
                    val songId = String(songIdBytes, Charsets.UTF_8)
                    // A truncated message makes these reads throw BufferUnderflowException rather
                    // than return defaults.
                    val setlistIndex = buffer.int
                    SyncCommand.StartSong(songId, setlistIndex)
                }
                SyncCommand.NEXT_SONG -> SyncCommand.NextSong
                SyncCommand.PREVIOUS_SONG -> SyncCommand.PreviousSong
                SyncCommand.STOP -> SyncCommand.Stop
                SyncCommand.SCROLL_TO -> {
                    val position = buffer.float
                    SyncCommand.ScrollTo(position)
                }
                SyncCommand.JOIN -> SyncCommand.Join
                SyncCommand.METRONOME_START -> {
                    val startTimestamp = buffer.long
                    val bpm = buffer.int
                    SyncCommand.MetronomeStart(startTimestamp, bpm)
                }
                SyncCommand.METRONOME_STOP -> SyncCommand.MetronomeStop
                else -> throw IllegalArgumentException("Unknown command type: $commandType")
            }

            return SyncMessage(sequenceNumber, timestamp, command)
        }
    }
}
