/*
 * Captures 16-bit mono PCM like the microphone source, but asks the recorder to route input from a
 * given USB audio device. Each collection of audioFlow opens its own AudioRecord on Dispatchers.IO
 * and sets the preferred device after initialization but before recording starts. It then loops on
 * blocking reads of up to frameSize samples and sends a trimmed copy of each one. Cancellation or
 * a read error ends the loop, the recorder is stopped and released in the finally block, and
 * stop() is left empty.
 */
package com.norvetra.pulse.audio

import android.media.AudioDeviceInfo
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
 * USB-C audio capture implementation of [AudioSource].
 *
 * Use this when an external device (audio interface, USB-C guitar, etc.) is
 * connected. Recording is routed to [usbDeviceInfo] as the preferred device.
 */
class UsbAudioSource(
    private val usbDeviceInfo: AudioDeviceInfo,
    private val sampleRate: Int = 44100,
    private val frameSize: Int = 1024
) : AudioSource {

    private val flow: Flow<ShortArray> = callbackFlow {
        val bufferSize = AudioRecord.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )

        // On either error code the channel is closed at once, so the collector's flow completes
        // without emitting anything.
        if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
            Log.e(TAG, "AudioRecord.getMinBufferSize() returned error: $bufferSize — cannot start USB-C capture")
            close()
            return@callbackFlow
        }

        // The minimum size is in bytes at two bytes per sample, so this ensures one whole frame
        // fits; 1024 samples need 2048 bytes.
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

        // Routing is chosen only once the recorder is initialized, and before startRecording so
        // the first read already comes from the preferred device when the request succeeds.
        val routed = record.setPreferredDevice(usbDeviceInfo)
        // A false result is only logged; capture continues on the default input instead of
        // failing.
        if (!routed) {
            Log.w(TAG, "setPreferredDevice returned false — device may not support this routing; falling back to default")
        }

        val buffer = ShortArray(frameSize)
        record.startRecording()

        try {
            while (isActive) {
                val read = record.read(buffer, 0, frameSize)
                when {
                    // The shared buffer is overwritten on the next read, so each sent chunk must
                    // be its own copy.
                    read > 0 -> trySend(buffer.copyOf(read))
                    read < 0 -> { Log.e(TAG, "AudioRecord.read() returned error: $read"); break }
                }
            }
        } finally {
            record.stop()
            record.release()
        }

        // Keeps the producer open until the collector cancels.
        awaitClose()
    }.flowOn(Dispatchers.IO)

    override val audioFlow: Flow<ShortArray> = flow

    override fun stop() { /* handled by flow cancellation */ }

    companion object {
        private const val TAG = "UsbAudioSource"
    }
}
