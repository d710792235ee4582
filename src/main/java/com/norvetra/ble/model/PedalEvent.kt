package com.norvetra.ble.model

/**
 * A discrete gesture performed on the BLE foot pedal.
 */
sealed class PedalEvent {
    /** A single tap with no second tap following within the double-tap window. */
    data object SingleTap : PedalEvent()
    /** Two rapid taps within the double-tap window. */
    data object DoubleTap : PedalEvent()
    /** Button held beyond the long-press threshold. */
    data object LongPress : PedalEvent()
}
