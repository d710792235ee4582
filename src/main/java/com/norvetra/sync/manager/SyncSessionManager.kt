package com.norvetra.sync.manager

import android.content.Context
import android.util.Log
import com.norvetra.sync.model.SyncCommand
import com.norvetra.sync.model.SyncConnectionState
import com.norvetra.sync.model.SyncDevice
import com.norvetra.sync.model.SyncRole
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Manager for the sync session lifecycle.
 * Coordinates [SyncNsdManager] and [SyncUdpManager] to provide a unified API.
 */
class SyncSessionManager(private val context: Context) {

    private val nsdManager = SyncNsdManager(context)
    private val udpManager = SyncUdpManager()

    private val _role = MutableStateFlow(SyncRole.CLIENT)
    val role: StateFlow<SyncRole> = _role.asStateFlow()

    private val _connectionState = MutableStateFlow<SyncConnectionState>(SyncConnectionState.Disconnected)
    val connectionState: StateFlow<SyncConnectionState> = _connectionState.asStateFlow()

    val discoveredDevices: StateFlow<List<SyncDevice>> = nsdManager.discoveredDevices

    private val _incomingCommands = MutableSharedFlow<SyncCommand>(extraBufferCapacity = 64)
    val incomingCommands: SharedFlow<SyncCommand> = _incomingCommands.asSharedFlow()

    private val _connectedClientCount = MutableStateFlow(0)
    val connectedClientCount: StateFlow<Int> = _connectedClientCount.asStateFlow()

    private var sessionJob: Job? = null
    private var sessionScope: CoroutineScope? = null
    private var masterDevice: SyncDevice? = null

    init {
        // UDP incoming messages → _incomingCommands (filtering out handshakes)
        val udpScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        udpScope.launch {
            udpManager.incomingMessages.collect { msg ->
                if (msg.command is SyncCommand.Join) {
                    Log.d(TAG, "Received Join handshake from client")
                    _connectedClientCount.update { it + 1 }
                    _connectionState.value = SyncConnectionState.Connected(_connectedClientCount.value)
                } else {
                    _incomingCommands.emit(msg.command)
                }
            }
        }
    }

    /**
     * Host mode: register NSD service, bind UDP, listen for commands.
     */
    suspend fun startAsHost() {
        Log.d(TAG, "Starting as host...")
        _role.value = SyncRole.MASTER
        _connectionState.value = SyncConnectionState.Registering

        val job = SupervisorJob()
        val scope = CoroutineScope(job + Dispatchers.IO)
        sessionJob = job
        sessionScope = scope

        // Bind UDP socket first to get the port
        if (!bindOrReportError()) return
        val port = udpManager.localPort
        Log.d(TAG, "UDP bound to port $port")

        // Register NSD service with the UDP port
        nsdManager.registerService(port)

        // Start listening for incoming commands
        udpManager.startListening(scope)

        _connectionState.value = SyncConnectionState.Connected(0)
        _connectedClientCount.value = 0
        Log.d(TAG, "Host session started")
    }

    /**
     * Client mode: start NSD discovery only.
     */
    fun startDiscovery() {
        Log.d(TAG, "Starting discovery...")
        _role.value = SyncRole.CLIENT
        _connectionState.value = SyncConnectionState.Discovering
        nsdManager.startDiscovery()
    }

    /**
     * Client mode: join a discovered session.
     * Binds UDP, starts listening, sends Join handshake, stops NSD discovery.
     */
    suspend fun joinSession(device: SyncDevice) {
        Log.d(TAG, "Joining session at ${device.name}...")
        _connectionState.value = SyncConnectionState.Registering

        val job = SupervisorJob()
        val scope = CoroutineScope(job + Dispatchers.IO)
        sessionJob = job
        sessionScope = scope

        // Bind our UDP socket
        if (!bindOrReportError()) return
        Log.d(TAG, "UDP bound to port ${udpManager.localPort}")

        // Start listening for commands from master
        udpManager.startListening(scope)

        // Send join handshake
        udpManager.sendTo(SyncCommand.Join, device.host, device.port)
        Log.d(TAG, "Sent Join handshake to master")

        // Stop NSD discovery now that we've connected
        nsdManager.stopDiscovery()

        masterDevice = device
        _connectionState.value = SyncConnectionState.Connected(1)
        Log.d(TAG, "Joined session successfully")
    }

    /** A socket that can't be bound leaves the session in the Error state, which offers a retry. */
    private suspend fun bindOrReportError(): Boolean = try {
        udpManager.bind()
        true
    } catch (e: Exception) {
        _connectionState.value = SyncConnectionState.Error(e.message ?: e.javaClass.simpleName)
        false
    }

    /**
     * Master only: send a [SyncCommand] to all connected clients.
     */
    suspend fun sendCommand(command: SyncCommand) {
        if (_role.value != SyncRole.MASTER) {
            Log.w(TAG, "Only master can send commands, current role: ${_role.value}")
            return
        }
        Log.d(TAG, "Sending command: ${command::class.simpleName}")
        udpManager.sendToAll(command)
    }

    /**
     * Tear down all resources, reset state to disconnected.
     */
    fun disconnect() {
        Log.d(TAG, "Disconnecting...")
        nsdManager.tearDown()
        udpManager.close()
        sessionJob?.cancel()
        sessionJob = null
        sessionScope = null
        _connectionState.value = SyncConnectionState.Disconnected
        _role.value = SyncRole.CLIENT
        _connectedClientCount.value = 0
        masterDevice = null
        Log.d(TAG, "Disconnected")
    }

    companion object {
        private const val TAG = "SyncSessionManager"
    }
}
