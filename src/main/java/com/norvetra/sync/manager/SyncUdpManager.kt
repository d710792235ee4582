package com.norvetra.sync.manager

import android.os.SystemClock
import android.util.Log
import com.norvetra.sync.model.SyncCommand
import com.norvetra.sync.model.SyncMessage
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Manages UDP communication for low-latency sync commands.
 * 
 * Uses a single socket for both sending and receiving.
 * Maintains list of connected clients for host mode broadcasting.
 * Implements redundant sends for critical commands.
 */
class SyncUdpManager {

    companion object {
        private const val TAG = "SyncUdpManager"
    }

    private var socket: DatagramSocket? = null
    private var listeningJob: Job? = null
    
    private val _incomingMessages = MutableSharedFlow<SyncMessage>(extraBufferCapacity = 64)
    val incomingMessages: SharedFlow<SyncMessage> = _incomingMessages.asSharedFlow()

    /** Sequence number for outgoing messages */
    private val sequenceCounter = AtomicLong(0)
    
    /** Last received sequence number per sender (to discard duplicates/old) */
    private val lastSeenSequence = ConcurrentHashMap<Pair<InetAddress, Int>, Long>()

    /** Connected client addresses (host mode) */
    private val clientAddresses = mutableListOf<Pair<InetAddress, Int>>()

    /** Local port this socket is bound to */
    var localPort: Int = 0
        private set

    /**
     * Bind to a random available port.
     */
    suspend fun bind(): Unit = withContext(Dispatchers.IO) {
        try {
            socket = DatagramSocket(0)  // Bind to any available port
            localPort = socket?.localPort ?: 0
            Log.d(TAG, "UDP socket bound to port $localPort")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to bind UDP socket", e)
            throw e
        }
    }

    /**
     * Start listening for incoming messages and emit them as a Flow.
     * Processes messages in background and filters by sequence number.
     */
    fun startListening(scope: CoroutineScope) {
        listeningJob = scope.launch(Dispatchers.IO) {
            Log.d(TAG, "Started UDP listening loop")
            val buffer = ByteArray(1024)
            
            while (isActive) {
                try {
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket?.receive(packet)
                    
                    val data = packet.data.copyOf(packet.length)
                    val message = SyncMessage.fromByteArray(data)
                    
                    // Discard old or duplicate messages; each sender counts its own sequence
                    val sender = Pair(packet.address, packet.port)
                    val last = lastSeenSequence[sender] ?: -1L
                    if (message.sequenceNumber > last) {
                        lastSeenSequence[sender] = message.sequenceNumber
                        
                        // Track client address for host mode
                        val senderAddress = packet.address
                        val senderPort = packet.port
                        synchronized(clientAddresses) {
                            if (!clientAddresses.any { it.first == senderAddress && it.second == senderPort }) {
                                clientAddresses.add(Pair(senderAddress, senderPort))
                                Log.d(TAG, "Registered new client: $senderAddress:$senderPort")
                            }
                        }
                        // Emitted after the sender is registered, so a Join's client already
                        // receives the next command.
                        _incomingMessages.emit(message)
                    } else {
                        Log.d(TAG, "Discarded old/duplicate message: seq=${message.sequenceNumber}, last=$last")
                    }
                    
                } catch (e: Exception) {
                    if (isActive) {
                        Log.e(TAG, "Error receiving UDP packet", e)
                    }
                }
            }
        }
    }

    /**
     * Send a command to all known clients (host mode).
     * 
     * @param command The sync command to send
     */
    suspend fun sendToAll(command: SyncCommand): Unit = withContext(Dispatchers.IO) {
        val seq = sequenceCounter.getAndIncrement()
        val timestamp = SystemClock.elapsedRealtime()
        val message = SyncMessage(seq, timestamp, command)
        val data = message.toByteArray()
        
        // Critical commands get redundant sends
        val sendCount = when (command) {
            is SyncCommand.StartSong,
            is SyncCommand.NextSong,
            is SyncCommand.PreviousSong,
            is SyncCommand.Stop -> 3
            else -> 1
        }
        
        val clients = synchronized(clientAddresses) { clientAddresses.toList() }
        
        for ((address, port) in clients) {
            repeat(sendCount) { i ->
                try {
                    val packet = DatagramPacket(data, data.size, address, port)
                    socket?.send(packet)
                    if (sendCount > 1 && i < sendCount - 1) {
                        delay(10)  // Short delay between redundant sends
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to send to $address:$port", e)
                }
            }
        }
        
        Log.d(TAG, "Sent command ${command::class.simpleName} to ${clients.size} clients (x$sendCount)")
    }

    /**
     * Send a command to a specific address (client-to-host).
     */
    suspend fun sendTo(command: SyncCommand, address: InetAddress, port: Int): Unit = withContext(Dispatchers.IO) {
        val seq = sequenceCounter.getAndIncrement()
        val timestamp = SystemClock.elapsedRealtime()
        val message = SyncMessage(seq, timestamp, command)
        val data = message.toByteArray()
        
        try {
            val packet = DatagramPacket(data, data.size, address, port)
            socket?.send(packet)
            Log.d(TAG, "Sent command ${command::class.simpleName} to $address:$port")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send to $address:$port", e)
            throw e
        }
    }

    /**
     * Manually add a client to the broadcast list.
     */
    fun registerClient(address: InetAddress, port: Int) {
        synchronized(clientAddresses) {
            if (!clientAddresses.any { it.first == address && it.second == port }) {
                clientAddresses.add(Pair(address, port))
                Log.d(TAG, "Manually registered client: $address:$port")
            }
        }
    }

    /**
     * Close the socket and clean up.
     */
    fun close() {
        listeningJob?.cancel()
        listeningJob = null
        socket?.close()
        socket = null
        synchronized(clientAddresses) { clientAddresses.clear() }
        sequenceCounter.set(0)
        lastSeenSequence.clear()
        Log.d(TAG, "UDP socket closed")
    }
}
