/*
 * Feeds raw press and release calls into PedalGestureDetector in real time and checks the gestures
 * it emits and when they arrive. A coroutine started undispatched copies the events flow into an
 * unlimited channel, so it is collecting before the first press. next waits on that channel and
 * returns null if nothing arrives within its timeout.
 */
package com.norvetra.ble

import com.norvetra.ble.manager.PedalGestureDetector
import com.norvetra.ble.model.PedalEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PedalGestureDetectorTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val detector = PedalGestureDetector(scope)
    /**
     * UNLIMITED keeps events that arrive while the test is not receiving.
     */
    private val events = Channel<PedalEvent>(Channel.UNLIMITED).also { channel ->
        scope.launch(start = CoroutineStart.UNDISPATCHED) { detector.events.collect { channel.send(it) } }
    }

    @After fun stop() = scope.cancel()

    private fun next(timeoutMs: Long = 5_000) = runBlocking { withTimeoutOrNull(timeoutMs) { events.receive() } }

    private fun millisSince(start: Long) = (System.nanoTime() - start) / 1_000_000

    @Test fun tapWaitsOutTheDoubleTapWindowDoubleTapIsImmediateLongPressFiresWhileHeld() {
        detector.onButtonPressed()
        detector.onButtonReleased()
        val released = System.nanoTime()
        assertEquals(PedalEvent.SingleTap, next())
        // The release time is taken just after the call, so 20 ms of slack covers the gap between
        // the two readings.
        assertTrue(millisSince(released) >= PedalGestureDetector.DOUBLE_TAP_WINDOW_MS - 20)

        repeat(2) { detector.onButtonPressed(); detector.onButtonReleased() }
        assertEquals(PedalEvent.DoubleTap, next())

        detector.onButtonPressed()
        val pressed = System.nanoTime()
        assertEquals(PedalEvent.LongPress, next())
        assertTrue(millisSince(pressed) >= PedalGestureDetector.LONG_PRESS_THRESHOLD_MS - 20)
        // Releasing a long press is no tap.
        detector.onButtonReleased()
        // Waits 800 ms for any stray event; null means the release produced none.
        assertNull(next(timeoutMs = 800))
    }
}
