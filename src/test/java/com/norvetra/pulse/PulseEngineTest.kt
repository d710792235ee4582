/*
 * Drives the beat engine with a synthetic microphone through Robolectric's AudioRecord shadow.
 * ClickTrack delivers clicks at 120 BPM for six seconds, then only low noise, and paces its reads
 * at real time. The test collects beats, waits for LOCKED confidence and checks the tempo. It then
 * waits for LOST once the clicks stop. Last, it checks that stop() leaves none of the engine's
 * coroutines running in the shared scope.
 */
package com.norvetra.pulse

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.norvetra.pulse.model.PulseConfidence
import java.util.Collections
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PulseEngineTest {

    /** A microphone in a room: low noise, with a click every 500 ms (120 BPM) for the first [seconds] s. */
    internal class ClickTrack(private val seconds: Int = 6) : ShadowAudioRecord.AudioRecordSource {
        /**
         * Samples per second. A click starts every rate / 2 = 22050 samples, which is every 500
         * ms.
         */
        private val rate = 44100
        /**
         * Samples delivered so far, which is also the index of the next sample. It fixes both the
         * click positions and the pacing.
         */
        private var sample = 0L
        /**
         * Zero means no read has happened yet, and the first read sets it.
         */
        private var startNanos = 0L

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            if (startNanos == 0L) startNanos = System.nanoTime()
            // Deliver audio at the rate it is "recorded", like a real input.
            val dueNanos = startNanos + sample * 1_000_000_000L / rate
            // Example: once 44100 samples have been delivered, the next block is due one second
            // after the first read, and a read that arrives 300 ms early sleeps 300 ms.
            val waitMs = (dueNanos - System.nanoTime()) / 1_000_000
            if (waitMs > 0) Thread.sleep(waitMs)
            for (i in 0 until sizeInShorts) {
                val s = sample + i
                // A click is the first 1024 samples (about 23 ms) of each 22050-sample period
                // while s is below rate * seconds. With the default of 6 s that limit is 264600
                // samples, which gives 12 clicks, and after that only noise between -100 and 99
                // remains.
                val click = s < rate * seconds && s % (rate / 2) < 1024
                audioData[offsetInShorts + i] = (if (click) 12000 else Random.nextInt(-100, 100)).toShort()
            }
            // Advancing by the whole request keeps the click positions continuous from one read to
            // the next.
            sample += sizeInShorts
            return sizeInShorts
        }
    }

    @Test fun locksOnClicksAtKnownTempoAndReportsLostWhenTheyStop() = runBlocking<Unit> {
        // The source is installed before the engine starts, so the engine's recording reads from
        // this click track.
        ShadowAudioRecord.setSource(ClickTrack())
        // With a SupervisorJob, one child failing does not cancel its siblings. The scope's
        // children are counted at the end of the test.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val engine = PulseEngine(ApplicationProvider.getApplicationContext())
        // Synchronized because the collector adds beats on a Default thread while the test thread
        // reads the size.
        val beats = Collections.synchronizedList(mutableListOf<Long>())
        scope.launch { engine.beatFlow.collect { beats.add(it) } }
        engine.start(scope)
        try {
            withTimeout(12_000) { engine.confidenceFlow.first { it == PulseConfidence.LOCKED } }
            val bpm = engine.bpmFlow.value!!
            // This accepts 120 BPM plus or minus 5.
            assertTrue("locked at $bpm", bpm in 115..125)
            assertTrue(beats.size >= 3)
            // The clicks end about six seconds in, and the longer timeout leaves room for the
            // engine to notice they have stopped.
            withTimeout(30_000) { engine.confidenceFlow.first { it == PulseConfidence.LOST } }
            // Nothing the engine started outlives stop(): the scope keeps only this test's collector.
            engine.stop()
            // The only child allowed is the beatFlow collector launched above. A second child
            // means something started by engine.start(scope) is still alive, and the check polls
            // every 10 ms.
            withTimeout(5_000) { while (scope.coroutineContext[Job]!!.children.count() > 1) delay(10) }
        } finally {
            // stop() runs again here so that the engine is released even when an assertion above
            // throws. Cancelling the scope then ends the collector.
            engine.stop()
            scope.cancel()
        }
    }
}
