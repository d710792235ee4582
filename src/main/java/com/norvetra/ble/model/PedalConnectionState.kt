package com.norvetra.ble.model

/** Represents the current BLE pedal connection state in the app. */
sealed class PedalConnectionState {
    data object Disconnected : PedalConnectionState()
    data object Scanning : PedalConnectionState()
    data object Connecting : PedalConnectionState()
    /**
     * deviceName may be null, but deviceAddress is always present.
     */
    data class Connected(val deviceAddress: String, val deviceName: String?) :
        PedalConnectionState()

    data class Error(val message: String) : PedalConnectionState()
}
