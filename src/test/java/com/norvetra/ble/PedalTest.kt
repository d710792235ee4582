/*
 * Runs PedalRepository through scan, connect, notification, reconnect and forget, with
 * Robolectric's Bluetooth shadows acting as both the pedal and the radio. Work posted to the
 * paused main looper runs only while the test turns it. idleUntil turns the looper in 100 ms steps
 * until a condition holds, and onMain starts a suspend call and spins the looper until that call
 * completes. The pedal is a GATT service fff0 with a notifying characteristic fff1 and its
 * descriptor 2902. Connecting counts as done once that descriptor holds ENABLE_NOTIFICATION_VALUE,
 * after which button notifications must come out as gestures.
 */
package com.norvetra.ble

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.norvetra.ble.model.PedalConnectionState
import com.norvetra.ble.model.PedalEvent
import com.norvetra.ble.repository.PedalRepository
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Robolectric's Bluetooth shadows stand in for the pedal and the radio. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PedalTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val address = "00:11:22:33:44:55"

    /** Keeps the main looper turning until [done], for work the BLE library and Dispatchers.Main post there. */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Advances the looper's clock by 100 ms, so delayed tasks posted there become due; the
            // short sleep gives other threads time to post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    private fun <T> onMain(block: suspend () -> T): T {
        // Unconfined runs the block on this thread until its first suspension; later resumptions
        // happen wherever the awaited work completes.
        val result = CoroutineScope(Dispatchers.Unconfined).async { block() }
        idleUntil { result.isCompleted }
        // The deferred has already completed, so this only unwraps its value or rethrows its
        // failure.
        return runBlocking { result.await() }
    }

    @Test fun scanConnectRememberReconnectAndTurnNotificationsIntoGestures() {
        // Both runtime permissions are granted before any scan or connect call is made.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val pedal = adapter.getRemoteDevice(address)
        val repo = PedalRepository(app)

        onMain { repo.startScan() }
        assertEquals(PedalConnectionState.Scanning, repo.connectionState.value)
        // The shadow scanner matches nothing against an empty filter list, so the result goes
        // straight to the registered callback.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
            .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(pedal, null, -50, 0L))
        // Connecting must save the device's address, which is read back from the repository's
        // store.
        onMain { repo.connectToDevice(repo.scannedDevices.value.single()) }
        assertEquals(address, onMain { repo.savedPedalAddress.first() })

        // The pedal: service FFF0 with the notifying button characteristic FFF1.
        val button = BluetoothGattCharacteristic(uuid("fff1"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        val cccd = BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE)
        button.addDescriptor(cccd)
        val gatt = shadowOf(pedal).bluetoothGatts.single()
        shadowOf(gatt).addDiscoverableService(
            BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(button) })
        shadowOf(gatt).notifyConnection(address)
        // The descriptor write is the last connect step to wait for; once it has happened, the
        // state must be Connected.
        idleUntil { cccd.value?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == true }
        assertEquals(PedalConnectionState.Connected(address, null), repo.connectionState.value)

        // Subscribes before the notifications arrive, on a Default thread, so the looper stays
        // free for idleUntil.
        val event = CoroutineScope(Dispatchers.Default).async { repo.pedalEvents.first() }
        // These two notifications together must produce exactly one SingleTap.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, button, byteArrayOf(0x01))
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, button, byteArrayOf(0x00))
        idleUntil { event.isCompleted }
        assertEquals(PedalEvent.SingleTap, runBlocking { event.await() })

        // The link drops; the saved pedal is connected again.
        shadowOf(gatt).notifyDisconnection(address)
        idleUntil { repo.connectionState.value == PedalConnectionState.Disconnected }
        onMain { repo.reconnectSavedPedal() }
        // Reconnecting opens a second GATT client on the same device.
        idleUntil { shadowOf(pedal).bluetoothGatts.size == 2 }

        onMain { repo.disconnect() }
        assertEquals(PedalConnectionState.Disconnected, repo.connectionState.value)
        // disconnect must also forget the saved pedal.
        assertNull(onMain { repo.savedPedalAddress.first() })
        onMain { repo.setUsbKeyboardEnabled(true) }
        assertTrue(onMain { repo.usbKeyboardEnabledFlow.first() })
    }

    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
}
