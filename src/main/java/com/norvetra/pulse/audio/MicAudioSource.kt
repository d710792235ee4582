/*
 * Captures 16-bit mono PCM from the microphone and delivers it as a cold flow of ShortArray
 * chunks. Each collection of audioFlow runs the callbackFlow block on Dispatchers.IO. That block
 * sizes and opens its own AudioRecord, then loops on blocking reads of up to frameSize samples and
 * sends a copy of each read. Cancelling the collector ends the loop, and the finally block stops
 * and releases the recorder, which is why stop() does nothing.
 */
package com.norvetra.pulse.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive

/**
 * Mic capture implementation of [AudioSource].
 *
 * Opens the hardware microphone via [AudioRecord], fills PCM buffers,
 * and emits them into a cold [Flow].
 */
class MicAudioSource(
    private val sampleRate: Int = 44100,
    private val frameSize: Int = 1024
) : AudioSource {

    private val flow: Flow<ShortArray> = callbackFlow {
        val bufferSize = AudioRecord.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )

        // Either error code means this rate and format cannot be recorded, so the channel is
        // closed and the collector sees the flow end with no chunks.
        if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
            Log.e(TAG, "AudioRecord.getMinBufferSize() returned error: $bufferSize — cannot start mic capture")
            close()
            return@callbackFlow
        }

        // getMinBufferSize reports bytes and each sample takes two, so frameSize * 2 leaves room
        // for one full frame; with the default 1024 samples the buffer is at least 2048 bytes.
        val actualBuffer = maxOf(bufferSize, frameSize * 2)

        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            actualBuffer
        )

        if (record.state != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "AudioRecord failed to initialize")
            record.release()
            close()
            return@callbackFlow
        }

        val buffer = ShortArray(frameSize)
        record.startRecording()

        try {
            while (isActive) {
                val read = record.read(buffer, 0, frameSize)
                when {
                    // copyOf(read) trims the chunk to the samples actually read and detaches it
                    // from the reused buffer; trySend does not suspend, so a chunk is dropped if
                    // the channel is full.
                    read > 0 -> trySend(buffer.copyOf(read))
                    read < 0 -> { Log.e(TAG, "AudioRecord.read() returned error: $read"); break }
                }
            }
        } finally {
            // Runs on cancellation and after a read error alike.
            record.stop()
            record.release()
        }

        awaitClose()
    }.flowOn(Dispatchers.IO)

    override val audioFlow: Flow<ShortArray> = flow

    override fun stop() {
        // Resources are released inside the callbackFlow's block when the
        // coroutine is cancelled. This function is a no-op to satisfy the
        // AudioSource interface contract.
    }

    companion object {
        private const val TAG = "MicAudioSource"
    }
}
