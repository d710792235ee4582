package com.norvetra.ble.model

/** A BLE device discovered during a scan. */
data class PedalDevice(
    val address: String,
    val name: String?,
    val rssi: Int = 0,
    val isHidDevice: Boolean = false,
)
