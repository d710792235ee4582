/*
 * Tests band sync inside one Robolectric process. A host SyncRepository and two clients find each
 * other through Robolectric's NsdManager shadow and connect over loopback. The host's commands and
 * metronome messages are checked to arrive once and in order at every client, and a follower's
 * metronome is checked to land in the leader's beat. Two more tests cover a metronome restart
 * replacing the running one and the foreground service's ongoing notification. PlayingAudioTrack
 * replaces AudioTrack's native write so that playback takes real time and reports a head position.
 */
package com.norvetra.sync

import android.app.Application
import android.app.Notification
import android.content.ComponentName
import android.content.pm.ServiceInfo
import android.media.AudioTrack
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import androidx.test.core.app.ApplicationProvider
import com.norvetra.sync.manager.SyncNsdManager
import com.norvetra.sync.model.SyncCommand
import com.norvetra.sync.model.SyncConnectionState
import com.norvetra.sync.model.SyncRole
import com.norvetra.sync.repository.SyncRepository
import com.norvetra.sync.service.SyncForegroundService
import java.net.InetAddress
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [BandSyncTest.PlayingAudioTrack::class])
class BandSyncTest {

    /** Stand-in for the speaker: a blocking write plays its samples in real time and moves the head. */
    @Implements(AudioTrack::class)
    class PlayingAudioTrack : ShadowAudioTrack() {
        @Volatile private var played = 0

        @Implementation
        fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
            // Sleeps for as long as size samples last at 48000 Hz, so 4800 samples take 100 ms,
            // and a write returns only once its samples would have played.
            Thread.sleep(size * 1000L / 48000)
            played += size
            return size
        }

        @Implementation
        public override fun getPlaybackHeadPosition(): Int = played
    }

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test fun hostCommandsReachEveryJoinedClientOnce() = runBlocking<Unit> {
        val host = SyncRepository(app)
        // Both clients are separate repositories built on the same application context.
        val clients = List(2) { SyncRepository(app) }
        host.hostSession()
        assertEquals(SyncRole.MASTER, host.role.value)

        // NsdManager's network side is Robolectric's: announce the advertised host to each discovering
        // client and resolve it to this machine.
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        // Rebuilds the name and type the host registered under. It serves as the key for the
        // host's registration listener in the shadow, and at the end it checks that the
        // registration is gone.
        val key = NsdServiceInfo().apply { serviceName = "NorveTra ${Build.MODEL}"; serviceType = SyncNsdManager.SERVICE_TYPE }
        val advertised = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(key))!!
        clients.forEach { it.startDiscovery() }
        // Each client's discovery listener is told about the host's advertised service.
        nsd.getDiscoveryListeners(SyncNsdManager.SERVICE_TYPE)!!.forEach { it.onServiceFound(advertised) }
        val resolved = NsdServiceInfo().apply {
            serviceName = advertised.serviceName; serviceType = advertised.serviceType
            // Loopback together with the advertised port points every client at the host's server
            // in this same process.
            this.host = InetAddress.getLoopbackAddress(); port = advertised.port
        }
        nsd.getResolveListeners(advertised)!!.forEach { it.onServiceResolved(resolved) }

        // Both clients' Joins carry sequence number 0; each sender is tracked on its own.
        clients.forEach { it.joinSession(it.discoveredDevices.value.single()) }
        // The client count is awaited first, then the state. The host reports Connected(2), one
        // for each client.
        withTimeout(10_000) { host.connectedClientCount.first { it == 2 } }
        withTimeout(10_000) { host.connectionState.first { it == SyncConnectionState.Connected(2) } }
        // A client counts one connection, the host.
        assertEquals(SyncConnectionState.Connected(1), clients[1].connectionState.value)

        val commands = listOf(SyncCommand.StartSong("song-7", 3), SyncCommand.NextSong, SyncCommand.PreviousSong,
            SyncCommand.ScrollTo(0.25f), SyncCommand.Stop)
        // UNDISPATCHED starts each collector on this thread, so both are collecting before the
        // host sends anything. Each takes the five commands plus MetronomeStart and MetronomeStop.
        val received = clients.map { c ->
            async(Dispatchers.Default, CoroutineStart.UNDISPATCHED) { c.incomingCommands.take(commands.size + 2).toList() }
        }
        commands.forEach { host.sendCommand(it) }
        // Taken just before startMetronome, so it stands in for the leader's first beat time.
        val leaderStarted = System.currentTimeMillis()
        host.startMetronome(120)
        host.stopMetronome()
        // Song commands are sent three times; each arrives once.
        val lists = withTimeout(15_000) { received.awaitAll() }
        lists.forEach { list ->
            assertEquals(commands, list.take(commands.size))
            // Index 5 and 6 hold the two metronome messages that follow the five song commands.
            assertEquals(120, (list[5] as SyncCommand.MetronomeStart).bpm)
            assertEquals(SyncCommand.MetronomeStop, list[6])
        }

        // A follower starts its metronome from the leader's MetronomeStart, in the leader's beat:
        // started 400 ms into a 500 ms beat, its next beat comes 100 ms later.
        val follower = clients[0]
        val start = lists[0][5] as SyncCommand.MetronomeStart
        val beats = Channel<Long>(Channel.UNLIMITED)
        val beatTimes = launch(Dispatchers.Default, CoroutineStart.UNDISPATCHED) { follower.metronomeBeatEvents.collect { beats.send(System.nanoTime()) } }
        // Sleeps until 400 ms into one of the leader's 500 ms beats. With 130 ms elapsed,
        // floorMod(270, 500) waits 270 ms more. With 900 ms elapsed, floorMod(-500, 500) is 0,
        // which is already 400 ms into the second beat.
        Thread.sleep(Math.floorMod(400 - (System.currentTimeMillis() - leaderStarted), 500L))
        follower.handleMetronomeStart(start.startTimestamp, start.bpm)
        // Measures the time from the first reported beat to the second. The 300 ms bound tells an
        // aligned 100 ms gap apart from a full free-running 500 ms beat.
        val firstGapMs = withTimeout(5_000) { beats.receive().let { beat0 -> (beats.receive() - beat0) / 1_000_000 } }
        assertTrue("first beat after $firstGapMs ms", firstGapMs < 300)
        beatTimes.cancel()
        assertEquals(120, follower.metronomeState.value.bpm)
        assertTrue(follower.metronomeState.value.isRunning)
        follower.handleMetronomeStop()
        assertFalse(follower.metronomeState.value.isRunning)

        // After the host disconnects, its state must be Disconnected and its NSD registration
        // listener must be removed.
        clients.forEach { it.disconnect() }
        host.disconnect()
        assertEquals(SyncConnectionState.Disconnected, host.connectionState.value)
        assertNull(nsd.getRegistrationListener(key))
    }

    @Test fun metronomeReportsBeatsAndARestartStopsThePreviousRun() = runBlocking<Unit> {
        val repo = SyncRepository(app)
        // With an unlimited channel, the collector's send never suspends, so no beat is held back.
        val beats = Channel<Int>(Channel.UNLIMITED)
        val collector = launch(Dispatchers.Default, CoroutineStart.UNDISPATCHED) {
            repo.metronomeBeatEvents.collect { beats.send(it) }
        }
        repo.startMetronome(120)
        assertTrue(repo.metronomeState.value.isRunning)
        // Beat events carry a running index that starts at 0.
        withTimeout(10_000) { assertEquals(listOf(0, 1, 2), List(3) { beats.receive() }) }
        // Left running, the first run's loops would write into the new track and count a second 3.
        repo.startMetronome(120)
        // After the restart the index starts again at 0, and the five beats must be exactly 0 to 4
        // in order.
        withTimeout(10_000) { assertEquals(listOf(0, 1, 2, 3, 4), List(5) { beats.receive() }) }
        repo.stopMetronome()
        assertFalse(repo.metronomeState.value.isRunning)
        collector.cancel()
    }

    @Test fun foregroundServiceShowsTheSyncNotification() {
        // start() only sends an intent, which Robolectric records. The test then builds the
        // service from that intent and runs its start command itself.
        SyncForegroundService.start(app)
        val intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(SyncForegroundService::class.java, intent).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Band sync active", notification.extras.getString(Notification.EXTRA_TITLE))
        // The notification must carry the ongoing flag.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val declared = app.packageManager.getServiceInfo(ComponentName(app, SyncForegroundService::class.java), 0)
        // The manifest must declare the dataSync foreground service type for this service.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, declared.foregroundServiceType)
        SyncForegroundService.stop(app)
        // stop() must target the same component that start() did.
        assertEquals(intent.component, shadowOf(app).nextStoppedService.component)
    }
}
