package com.norvetra.ble.manager

import com.norvetra.ble.model.PedalEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Detects [PedalEvent] gestures from BLE pedal button state transitions.
 *
 * ## Gesture definitions
 * - **SingleTap** — one press/release with duration < [LONG_PRESS_THRESHOLD_MS] and no
 *   second press within [DOUBLE_TAP_WINDOW_MS].
 * - **DoubleTap** — two consecutive presses/releases within [DOUBLE_TAP_WINDOW_MS].
 * - **LongPress** — button held for ≥ [LONG_PRESS_THRESHOLD_MS].
 *
 * Timers run as coroutines on the supplied [scope].
 */
class PedalGestureDetector(private val scope: CoroutineScope) {

    /**
     * tryEmit never suspends. With ten extra slots, a slow collector can fall ten events behind
     * before new events are dropped.
     */
    private val _events = MutableSharedFlow<PedalEvent>(extraBufferCapacity = 10)
    val events: SharedFlow<PedalEvent> = _events.asSharedFlow()

    private var tapJob: Job? = null
    private var longPressJob: Job? = null
    private var tapCount = 0
    private var pressStartTime = 0L

    /** Called when the pedal button is pressed. Starts the long-press detection timer. */
    fun onButtonPressed() {
        pressStartTime = System.currentTimeMillis()
        longPressJob?.cancel()
        longPressJob = scope.launch {
            delay(LONG_PRESS_THRESHOLD_MS)
            // A long press also discards any pending tap count.
            tapJob?.cancel()
            tapCount = 0
            _events.tryEmit(PedalEvent.LongPress)
        }
    }

    /** Called when the pedal button is released. Evaluates tap vs. long-press intent. */
    fun onButtonReleased() {
        val duration = System.currentTimeMillis() - pressStartTime
        longPressJob?.cancel()

        // A release after the threshold counts only as a long press, which the timer has already
        // emitted. It returns before touching tapCount, so holding never counts toward a double
        // tap.
        if (duration >= LONG_PRESS_THRESHOLD_MS) return  // Treated as a long press, not a tap

        tapCount++
        tapJob?.cancel()

        // A second short release before the 300 ms timer fires gives DoubleTap instead of
        // SingleTap. For example, releases at 0 ms and 250 ms emit one DoubleTap only.
        if (tapCount >= 2) {
            tapCount = 0
            _events.tryEmit(PedalEvent.DoubleTap)
        } else {
            // Wait for a possible second tap before committing to SingleTap.
            tapJob = scope.launch {
                delay(DOUBLE_TAP_WINDOW_MS)
                if (tapCount == 1) {
                    tapCount = 0
                    _events.tryEmit(PedalEvent.SingleTap)
                }
            }
        }
    }

    /** Cancels pending timers and clears the tap count. */
    fun reset() {
        tapJob?.cancel()
        longPressJob?.cancel()
        tapCount = 0
    }

    companion object {
        /** Tap separation window in milliseconds for double-tap detection. */
        const val DOUBLE_TAP_WINDOW_MS = 300L

        /** Press duration threshold in milliseconds for long-press detection. */
        const val LONG_PRESS_THRESHOLD_MS = 800L
    }
}
