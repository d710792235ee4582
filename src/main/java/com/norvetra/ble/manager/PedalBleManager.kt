/*
 * Scans for BLE pedals, connects to one through the Nordic BleManager and turns its button presses
 * into PedalEvent values on pedalEvents. Scan results accumulate in scannedDevices, and
 * connectToDevice stops the scan and enqueues a connect. The library then calls
 * isRequiredServiceSupported, which must pick HID or a custom button characteristic before
 * initialize reads that choice. For custom pedals, each notification byte goes through
 * handleButtonData into PedalGestureDetector, whose events the init block re-emits. HID pedals get
 * no notifications; their events arrive through emitHidEvent. _connectionState is written by the
 * scan callback, the connection observer and the public methods alike.
 */
package com.norvetra.ble.manager

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.util.Log
import com.norvetra.ble.model.PedalConnectionState
import com.norvetra.ble.model.PedalDevice
import com.norvetra.ble.model.PedalEvent
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.data.Data
import no.nordicsemi.android.ble.observer.ConnectionObserver

/**
 * BLE Manager for simple button pedals.
 * 
 * Supported pedals:
 *   - HID devices use keyboard emulation over the BLE HID service
 *   - Custom GATT pedals with a fff0 or ffe0 service and a fff1 or ffe1 notification characteristic,
 *     sending single byte notifications (0x01 = pressed, 0x00 = released)
 */
class PedalBleManager(context: Context) : BleManager(context) {

    /**
     * The UUIDs use the full 128-bit form, and each list is tried in order, so the first matching
     * service and characteristic pair wins.
     */
    companion object {
        private const val TAG = "PedalBleManager"

        // HID Service UUID - used by keyboard emulation pedals
        private val HID_SERVICE_UUID = UUID.fromString("00001812-0000-1000-8000-00805f9b34fb")

        // Common custom GATT pedal service UUID patterns (base 128-bit)
        // These follow the BLE 16-bit UUID pattern: 0000XXXX-0000-1000-8000-00805f9b34fb
        private val PEDAL_SERVICE_UUIDS = listOf(
            UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
        )
        /**
         * Every characteristic UUID is tried in every matching service, so pairs are not fixed:
         * fff1 found under ffe0 is accepted too.
         */
        private val BUTTON_CHAR_UUIDS = listOf(
            UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
        )
    }

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others launched here,
     * including the gesture forwarder.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * The detector shares this scope, so its work runs on the IO dispatcher alongside the
     * forwarder.
     */
    private val gestureDetector = PedalGestureDetector(scope)

    // HID devices don't need button characteristic
    private var buttonCharacteristic: BluetoothGattCharacteristic? = null

    // State
    private val _connectionState = MutableStateFlow<PedalConnectionState>(PedalConnectionState.Disconnected)
    val connectionState: StateFlow<PedalConnectionState> = _connectionState.asStateFlow()

    /**
     * The list only grows during a scan; startScan empties it.
     */
    private val _scannedDevices = MutableStateFlow<List<PedalDevice>>(emptyList())
    val scannedDevices: StateFlow<List<PedalDevice>> = _scannedDevices.asStateFlow()

    private val _isHidDevice = MutableStateFlow(false)
    val isHidDevice: StateFlow<Boolean> = _isHidDevice.asStateFlow()

    /**
     * extraBufferCapacity lets tryEmit in emitHidEvent succeed without suspending while up to 10
     * events wait for a slow collector.
     */
    private val _pedalEvents = MutableSharedFlow<PedalEvent>(extraBufferCapacity = 10)
    val pedalEvents: SharedFlow<PedalEvent> = _pedalEvents.asSharedFlow()

    // BLE Scanner
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        // Lazy, so the adapter is looked up on first use; it is null on hardware without
        // Bluetooth.
        BluetoothAdapter.getDefaultAdapter()
    }

    private var currentDevice: BluetoothDevice? = null

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // isHidDevice is true only when the advertisement lists the HID service; a missing
            // scan record or UUID list yields false through "== true".
            val device = PedalDevice(
                address = result.device.address,
                name = result.device.name,
                rssi = result.rssi,
                isHidDevice = result.scanRecord?.serviceUuids?.any { it.uuid == HID_SERVICE_UUID } == true
            )
            
            // Add unique devices only
            val currentList = _scannedDevices.value
            // Devices are deduplicated by address, so the first result's name and RSSI are kept
            // and later results for that address are ignored.
            if (currentList.none { it.address == device.address }) {
                _scannedDevices.value = currentList + device
                Log.d(TAG, "Found device: ${device.name} (${device.address}), HID: ${device.isHidDevice}")
            }
        }

        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "Scan failed with error: $errorCode")
            _connectionState.value = PedalConnectionState.Error("Scan failed: $errorCode")
        }
    }

    init {
        // Forward gesture events to main flow
        scope.launch {
            gestureDetector.events.collect { event ->
                _pedalEvents.emit(event)
                Log.d(TAG, "Gesture detected: $event")
            }
        }

        setConnectionObserver(object : ConnectionObserver {
            override fun onDeviceConnecting(device: BluetoothDevice) {
                _connectionState.value = PedalConnectionState.Connecting
                Log.d(TAG, "Connecting to: ${device.name} (${device.address})")
            }

            override fun onDeviceConnected(device: BluetoothDevice) {
                // Connected is set before service discovery and initialize, so it does not yet
                // mean notifications are enabled; onDeviceReady only logs.
                _connectionState.value = PedalConnectionState.Connected(
                    deviceAddress = device.address,
                    deviceName = device.name
                )
                Log.d(TAG, "Connected to: ${device.name} (${device.address})")
            }

            override fun onDeviceFailedToConnect(device: BluetoothDevice, reason: Int) {
                _connectionState.value = PedalConnectionState.Error("Failed to connect: $reason")
                Log.e(TAG, "Failed to connect: reason $reason")
            }

            override fun onDeviceReady(device: BluetoothDevice) {
                Log.d(TAG, "Device ready: ${device.name}")
            }

            override fun onDeviceDisconnecting(device: BluetoothDevice) {
                Log.d(TAG, "Disconnecting from: ${device.name}")
            }

            // Resetting the detector keeps a press that began before the link dropped from
            // carrying into the next connection.
            override fun onDeviceDisconnected(device: BluetoothDevice, reason: Int) {
                _connectionState.value = PedalConnectionState.Disconnected
                _isHidDevice.value = false
                gestureDetector.reset()
                Log.d(TAG, "Disconnected: reason $reason")
            }
        })
    }

    /**
     * VERBOSE lets every library message reach log().
     */
    override fun getMinLogPriority(): Int = Log.VERBOSE

    override fun log(priority: Int, message: String) {
        Log.println(priority, TAG, message)
    }

    /**
     * HID is checked first, so a device exposing both HID and fff0 is treated as HID. Example: a
     * device with only ffe0/ffe1 skips fff0, finds ffe0, misses fff1, then matches ffe1 and
     * returns true.
     */
    override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
        // First, check for HID service (keyboard emulation pedals)
        val hidService = gatt.getService(HID_SERVICE_UUID)
        if (hidService != null) {
            Log.d(TAG, "HID service detected - pedal uses keyboard emulation")
            _isHidDevice.value = true
            return true  // HID devices work through keyboard event handling, not BLE notifications
        }

        // Then, check for custom GATT pedal services
        for (serviceUuid in PEDAL_SERVICE_UUIDS) {
            val service = gatt.getService(serviceUuid)
            if (service != null) {
                for (charUuid in BUTTON_CHAR_UUIDS) {
                    val characteristic = service.getCharacteristic(charUuid)
                    if (characteristic != null) {
                        buttonCharacteristic = characteristic
                        Log.d(TAG, "Custom GATT pedal detected - service: $serviceUuid, char: $charUuid")
                        _isHidDevice.value = false
                        return true
                    }
                }
            }
        }

        Log.w(TAG, "No supported service found on device")
        // Returning false reports the device to BleManager as unsupported, and initialize is not
        // reached.
        return false
    }

    /**
     * Runs only after isRequiredServiceSupported returned true, so _isHidDevice and
     * buttonCharacteristic already reflect this device.
     */
    override fun initialize() {
        // For HID devices, no special initialization needed - events arrive through emitHidEvent
        if (_isHidDevice.value) {
            Log.d(TAG, "HID device - initialization complete")
            return
        }

        // Enable notifications on button characteristic for custom GATT devices
        buttonCharacteristic?.let { characteristic ->
            setNotificationCallback(characteristic).with { device, data ->
                handleButtonData(data)
            }
            // The request is queued, not awaited; the callback set just above is in place before
            // any notification can arrive.
            enableNotifications(characteristic).enqueue()
            Log.d(TAG, "Enabled notifications on button characteristic")
        }
    }

    /**
     * Clearing here stops a characteristic from an earlier discovery being reused after services
     * change.
     */
    override fun onServicesInvalidated() {
        buttonCharacteristic = null
        _isHidDevice.value = false
    }

    /**
     * Only the first byte is read. getByte returns null for an empty payload, which matches no
     * branch, so it is ignored like any other value such as 0x02.
     */
    private fun handleButtonData(data: Data) {
        // Parse button state from notification
        // Single byte: 0x01 = pressed, 0x00 = released
        val value = data.getByte(0)
        Log.v(TAG, "Button data: $value")

        // For example, payload [0x01] counts as a press and [0x00] as a release.
        when (value?.toInt()) {
            0x01 -> {
                gestureDetector.onButtonPressed()
            }
            0x00 -> {
                gestureDetector.onButtonReleased()
            }
        }
    }

    // --- Public API ---

    suspend fun startScan() {
        // Runs on Main so the state updates and the scanner call happen on the main thread.
        withContext(Dispatchers.Main) {
            _scannedDevices.value = emptyList()
            _connectionState.value = PedalConnectionState.Scanning

            // The scanner is also null while Bluetooth is switched off, which reports the same
            // error.
            val scanner = bluetoothAdapter?.bluetoothLeScanner ?: run {
                _connectionState.value = PedalConnectionState.Error("Bluetooth not available")
                return@withContext
            }

            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()

            // Scan without filters to find all devices
            val filters = emptyList<ScanFilter>()

            // startScan throws SecurityException when the BLE permission is missing; the state
            // then shows the error instead of Scanning.
            try {
                scanner.startScan(filters, settings, scanCallback)
                Log.d(TAG, "BLE scan started")
            } catch (e: SecurityException) {
                Log.e(TAG, "Missing BLE permissions", e)
                _connectionState.value = PedalConnectionState.Error("Missing BLE permissions")
            }
        }
    }

    /**
     * Not switched to Main, so it runs on the caller's thread, including from connectToDevice.
     */
    fun stopScan() {
        try {
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
            Log.d(TAG, "BLE scan stopped")

            // State changes only if still Scanning, so Connecting, Connected or Error are not
            // overwritten.
            if (_connectionState.value is PedalConnectionState.Scanning) {
                _connectionState.value = PedalConnectionState.Disconnected
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Error stopping scan", e)
        }
    }

    suspend fun connectToDevice(address: String) {
        withContext(Dispatchers.Main) {
            // The scan is stopped first, so no scan runs while the connection is attempted.
            stopScan()

            // The elvis branch covers only a missing adapter.
            val device = bluetoothAdapter?.getRemoteDevice(address) ?: run {
                _connectionState.value = PedalConnectionState.Error("Device not found")
                return@withContext
            }

            currentDevice = device
            _connectionState.value = PedalConnectionState.Connecting

            try {
                // Direct connect with a 30000 ms timeout, retried 3 times 200 ms apart. The catch
                // sees only exceptions thrown while enqueuing; later failures arrive through
                // onDeviceFailedToConnect.
                connect(device)
                    .useAutoConnect(false)
                    .timeout(30000)
                    .retry(3, 200)
                    .enqueue()
                Log.d(TAG, "Connection initiated to ${device.address}")
            } catch (e: Exception) {
                Log.e(TAG, "Connection failed", e)
                _connectionState.value = PedalConnectionState.Error("Connection failed: ${e.message}")
            }
        }
    }

    /**
     * Disconnect from the currently connected device.
     */
    suspend fun disconnectDevice(): Unit = withContext(Dispatchers.Main) {
        // State is reset at once without waiting for the disconnect to finish;
        // onDeviceDisconnected later writes the same values again.
        disconnect().enqueue()
        gestureDetector.reset()
        _connectionState.value = PedalConnectionState.Disconnected
        _isHidDevice.value = false
        currentDevice = null
        Log.d(TAG, "Disconnected")
    }

    /**
     * For HID devices: Emit a pedal event from key event handling.
     */
    fun emitHidEvent(event: PedalEvent) {
        // tryEmit never suspends; once the buffer is full with subscribers waiting, it returns
        // false and the event is dropped, and that result is ignored here.
        _pedalEvents.tryEmit(event)
        Log.d(TAG, "HID event emitted: $event")
    }
}
