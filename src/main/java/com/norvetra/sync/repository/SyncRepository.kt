/*
 * Gives the app one entry point to the sync session and the metronome. It exposes their state
 * flows unchanged and forwards session calls to the session manager. Starting or stopping the
 * metronome acts locally, and when the role is MASTER it also sends MetronomeStart or
 * MetronomeStop to connected devices. On the receiving side, handleMetronomeStart turns the
 * master's wall-clock start time into a beat phase so the local metronome lines up.
 */
package com.norvetra.sync.repository

import android.content.Context

import com.norvetra.sync.manager.MetronomeManager
import com.norvetra.sync.manager.SyncSessionManager
import com.norvetra.sync.model.MetronomeState
import com.norvetra.sync.model.SyncCommand
import com.norvetra.sync.model.SyncConnectionState
import com.norvetra.sync.model.SyncDevice
import com.norvetra.sync.model.SyncRole

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SyncRepository(context: Context) {

    private val sessionManager = SyncSessionManager(context)
    /**
     * SupervisorJob keeps one failing child from cancelling the other coroutines in this scope,
     * which the metronome manager shares.
     */
    private val managerScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val metronomeManager = MetronomeManager(managerScope)

    val role: StateFlow<SyncRole> = sessionManager.role
    val connectionState: StateFlow<SyncConnectionState> = sessionManager.connectionState
    val discoveredDevices: StateFlow<List<SyncDevice>> = sessionManager.discoveredDevices
    val connectedClientCount: StateFlow<Int> = sessionManager.connectedClientCount
    val incomingCommands: SharedFlow<SyncCommand> = sessionManager.incomingCommands
    val metronomeState: StateFlow<MetronomeState> = metronomeManager.state
    val metronomeBeatEvents: SharedFlow<Int> = metronomeManager.beatEvents

    suspend fun hostSession() = sessionManager.startAsHost()

    fun startDiscovery() = sessionManager.startDiscovery()

    suspend fun joinSession(device: SyncDevice) = sessionManager.joinSession(device)

    suspend fun sendCommand(command: SyncCommand) = sessionManager.sendCommand(command)

    fun disconnect() = sessionManager.disconnect()

    /**
     * Start metronome, sync start time with bandmates if master.
     */
    suspend fun startMetronome(bpm: Int) {
        // Starts locally before sending, so the master's beat begins without waiting on the
        // network.
        metronomeManager.start(bpm)
        // If master, send start timestamp to bandmates: wall-clock time, the one clock that the
        // band's devices share.
        if (role.value == SyncRole.MASTER) {
            val startTimestamp = System.currentTimeMillis()
            sendCommand(SyncCommand.MetronomeStart(startTimestamp, bpm))
        }
    }

    fun stopMetronome() {
        metronomeManager.stop()
        // If master, send stop command
        if (role.value == SyncRole.MASTER) {
            // stopMetronome does not suspend, so the send runs in a new scope and may finish after
            // this method returns.
            CoroutineScope(Dispatchers.Default).launch {
                sendCommand(SyncCommand.MetronomeStop)
            }
        }
    }

    /**
     * Client-side: start metronome with timestamp from master, compensated for transmission delay.
     */
    fun handleMetronomeStart(startTimestamp: Long, bpm: Int) {
        val now = System.currentTimeMillis()
        // Time elapsed since the master's start timestamp
        val delay = now - startTimestamp
        // Compensate delay so client starts in sync
        val beatDuration = 60000f / bpm
        // Keeps only the part of the elapsed time that falls within the current beat. At 120 bpm a
        // beat is 500 ms, so a delay of 1250 ms gives 1250 % 500 = 250 and an offset of 0.5 beat.
        val offset = (delay % beatDuration.toLong()).toFloat() / beatDuration
        metronomeManager.startWithPhase(bpm, offset)
    }

    fun handleMetronomeStop() {
        metronomeManager.stop()
    }
}
