/*
 * Host address, port and display name for one sync device.
 */
package com.norvetra.sync.model

import java.net.InetAddress

data class SyncDevice(
    val host: InetAddress,
    val port: Int,
    val name: String,
)
