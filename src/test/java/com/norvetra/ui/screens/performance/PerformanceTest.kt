/*
 * Runs the Performance and Pulse screens under Robolectric against the app singleton's real
 * repositories. Each test puts songs and setlists straight into those repositories and composes a
 * route with show. It then acts through content descriptions and waits on visible text or on
 * repository state: the saved checkpoint, the metronome, the pedal connection, sync commands or
 * the server's live state. Bluetooth GATT, NSD discovery, the microphone and the cloud server are
 * replaced by Robolectric shadows, a local SyncServerStub or a scripted audio source, so each
 * hardware path runs without a device.
 */
package com.norvetra.ui.screens.performance

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties.VerticalScrollAxisRange
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.core.app.ActivityOptionsCompat
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.norvetra.app
import com.norvetra.ble.model.PedalConnectionState
import com.norvetra.ble.model.PedalDevice
import com.norvetra.ble.model.PedalEvent
import com.norvetra.data.FakeAndroidKeyStore
import com.norvetra.data.format.GfrContentBlock
import com.norvetra.data.format.GfrDocument
import com.norvetra.data.format.GfrSection
import com.norvetra.data.format.GfrSegment
import com.norvetra.data.format.GfrTrack
import com.norvetra.data.format.SectionType
import com.norvetra.data.model.FileType
import com.norvetra.data.model.InstrumentRole
import com.norvetra.data.model.Song
import com.norvetra.data.repository.LastPerformanceState
import com.norvetra.data.song
import com.norvetra.data.sync.CloudLivePusher
import com.norvetra.data.sync.LiveStatePayload
import com.norvetra.data.sync.syncDataStore
import com.norvetra.freshStart
import com.norvetra.pulse.PulseEngineTest
import com.norvetra.stub.server.SyncServerStub
import com.norvetra.sync.BandSyncTest
import com.norvetra.sync.manager.SyncNsdManager
import com.norvetra.sync.model.SyncCommand
import com.norvetra.sync.repository.SyncRepository
import com.norvetra.ui.navigation.NorveTraNavGraph
import com.norvetra.ui.navigation.Screen
import com.norvetra.ui.screens.main.MainScreen
import com.norvetra.ui.screens.viewer.ShadowPdfPage
import com.norvetra.ui.screens.viewer.ShadowPdfRenderer
import com.norvetra.waitFor
import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.util.Collections
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock

/** Performance and Pulse mode, through the app's nav graph (and its main host for Resume). */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp", shadows = [ShadowPdfRenderer::class, ShadowPdfPage::class, BandSyncTest.PlayingAudioTrack::class])
class PerformanceTest {
    companion object {
        @JvmStatic @BeforeClass fun keyStore() = FakeAndroidKeyStore.install()
    }

    @get:Rule val rule = createComposeRule()
    /**
     * Assigned inside show's composition, so it can only be read after show has run; tests read
     * the current route and back stack from it.
     */
    private lateinit var nav: NavHostController
    /**
     * Decides what the fake permission launcher answers. It is false by default, so a request is
     * refused until a test sets it, which only the Pulse test does.
     */
    private var micGranted = false
    /**
     * Registry that never starts an activity: onLaunch answers at once with micGranted as the
     * result. show provides it through LocalActivityResultRegistryOwner, so the screens'
     * permission requests land here.
     */
    private val permissions = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                // The shadow app gets the permission before the result is dispatched, so a
                // permission check made from the result callback already sees it granted.
                if (micGranted) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
                dispatchResult(requestCode, micGranted)
            }
        }
    }

    @Before fun fresh() {
        freshStart(onboarded = true)
        // Each test starts with no instrument role; only the first test sets BASS.
        runBlocking { app.roleRepository.clearRole() }
    }

    /**
     * Composes the whole nav graph, then navigates. The navigation runs in runOnIdle because nav
     * is only assigned during that first composition.
     */
    private fun show(route: String) {
        rule.setContent {
            nav = rememberNavController()
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides permissions) { NorveTraNavGraph(nav) }
        }
        rule.runOnIdle { nav.navigate(route) }
    }

    /**
     * Matches substrings across all nodes, so a fragment such as "Start playing. Pulse needs a few
     * bars" finds the full message. It returns false instead of throwing when nothing matches.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Idles the main looper on each poll so work posted there runs between checks. The timeout is
     * seconds × 1000 ms, so the default is 10 000 ms. This is the String overload; the
     * rule.waitFor { } calls use the imported one.
     */
    private fun waitFor(text: String, seconds: Long = 10) = rule.waitUntil(seconds * 1000) { ShadowLooper.idleMainLooper(); shown(text) }
    private fun tap(description: String) = rule.onNodeWithContentDescription(description).performClick()
    /**
     * True once any vertically scrollable node reports a value above 0f, meaning its content has
     * moved off the top.
     */
    private fun scrolled() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(VerticalScrollAxisRange)).fetchSemanticsNodes()
        .any { it.config[VerticalScrollAxisRange].value() > 0f }
    /**
     * Reads the saved checkpoint once. It is null when none is saved, which is what Stop and Close
     * are checked against.
     */
    private fun checkpoint() = runBlocking { app.performanceStateRepository.lastPerformanceState.first() }

    private fun file(name: String, content: String) =
        Uri.fromFile(File(app.filesDir, "songs/$name").apply { parentFile!!.mkdirs(); writeText(content) }).toString()
    /**
     * The tests expect this content to show as two pages ("1 / 2") under the shadow PDF renderer.
     */
    private fun pdf(id: String, title: String) = song(id, title, fileUri = file("$id.pdf", "<</Type/Page>> <</Type/Page>>"))
    /**
     * The default text has 60 lines, which gives enough height for auto-scroll to move.
     */
    private fun chordPro(id: String, title: String, text: String = "[C]Sing along\n".repeat(60)) =
        song(id, title, fileUri = file("$id.cho", text), fileType = FileType.CHORDPRO)
    /**
     * Adds every song to the library, then creates the setlist and appends the songs in argument
     * order. That order gives positions such as "1/3  Alpha". Returns the new setlist id.
     */
    private fun setlist(name: String, vararg songs: Song) = runBlocking {
        songs.forEach { app.songRepository.addSong(it) }
        app.setlistRepository.createSetlist(name).also { id -> songs.forEach { app.setlistRepository.addSongToSetlist(id, it.id) } }
    }

    /**
     * Alpha (GFR, no bass part) shows the fallback notice, Bravo shows its bass part instead of
     * the full song, and Charlie (PDF) cannot auto-scroll. The checkpoint follows each song
     * change, Stop clears it, and Close returns to the editor with it cleared.
     */
    @Test fun aSetlistIsPerformedSongBySongFromTheEditor() {
        // Forty chord lines give Alpha enough height to scroll.
        val lines = List(40) { GfrContentBlock.ChordLine(listOf(GfrSegment("C", "bass line $it"))) }
        val doc = GfrDocument(title = "Alpha", tracks = listOf(GfrTrack("b", "bass", sections = listOf(GfrSection("s1", SectionType.Verse, lines)))))
        // The saved document's URI becomes Alpha's fileUri.
        val gfr = runBlocking { app.gfrRepository.save("a", doc) }.toString()
        val id = setlist(
            "Gig",
            // No song tempo: Alpha scrolls at its section's BPM.
            song("a", "Alpha", fileUri = gfr, fileType = FileType.GFR).copy(sectionBpmMap = mapOf("s1" to 240)),
            chordPro("b", "Bravo", "{soc}\n[C]Sing along\n").copy(bpmTempo = 100),
            pdf("c", "Charlie"),
        )
        runBlocking {
            // With the role set to BASS and a part stored only for Bravo, Alpha falls back to the
            // full song while Bravo swaps to its part.
            app.roleRepository.setRole(InstrumentRole.BASS)
            app.songPartRepository.insertPart("b", InstrumentRole.BASS, file("b-bass.cho", "{soc}\n[G]Bass part\n"))
        }
        show(Screen.SetlistEditor.createRoute(id))
        waitFor("Bravo")
        tap("Start performance")
        waitFor("1/3  Alpha")
        waitFor("No part for your role. Showing the full song.")
        waitFor("Next song: Bravo")
        waitFor("bass line 0")
        tap("Play")
        rule.waitFor { scrolled() }
        tap("Pause")

        tap("Next song")
        waitFor("2/3  Bravo")
        waitFor("Bass part")
        waitFor("REFREIN")
        // Neither the full song's lyric nor the fallback notice may remain, proving the part
        // replaced the whole song.
        assertFalse(shown("Sing along") || shown("No part for your role"))
        tap("Show speed control")
        // Sets the slider to 60. The value is stored for song "b", so the test checks it in the
        // repository, not on screen.
        rule.onNodeWithContentDescription("Scroll speed").performSemanticsAction(SemanticsActions.SetProgress) { it(60f) }
        rule.waitFor { runBlocking { app.songRepository.observePixelsPerBeat("b").first() } == 60f }
        tap("Start metronome")
        // The metronome runs in the sync repository, so its state is polled there.
        rule.waitFor { app.syncRepository.metronomeState.value.isRunning }
        tap("Stop metronome")
        rule.waitFor { !app.syncRepository.metronomeState.value.isRunning }

        tap("Next song")
        waitFor("3/3  Charlie")
        waitFor("Auto-scroll is not available for PDF files.")
        waitFor("1 / 2")
        // Pages the two-page PDF from 1 to 2.
        tap("Scroll forward")
        waitFor("2 / 2")
        tap("Setlist")
        // Jumps back to Alpha through the setlist sheet.
        rule.onNodeWithText("1. Alpha").performClick()
        waitFor("1/3  Alpha")
        tap("Next song")
        // One Next from index 0 saves index 1 for this setlist.
        rule.waitFor { checkpoint() == LastPerformanceState(id, 1) }
        // Stop returns to the first song and clears the checkpoint, as the next waits show.
        tap("Stop")
        waitFor("1/3  Alpha")
        // Bravo's bass part went with Bravo.
        waitFor("No part for your role. Showing the full song.")
        rule.waitFor { checkpoint() == null }
        tap("Next song")
        // Moving to another song after Stop saves a checkpoint again.
        rule.waitFor { checkpoint() != null }
        // A part added to a song left behind stays with that song.
        runBlocking { app.songPartRepository.insertPart("a", InstrumentRole.BASS, file("a-bass.cho", "{soc}\n[E]Alpha bass\n")) }
        Thread.sleep(300)
        waitFor("Bass part")
        tap("Close performance")
        // Closing returns to the setlist editor and clears the checkpoint.
        rule.waitFor { nav.currentDestination?.route == Screen.SetlistEditor.route && checkpoint() == null }
    }

    @Test fun mainScreensResumeOpensTheCheckpointWhichFollowsEachSongChange() {
        val id = setlist("Late set", pdf("p1", "One"), pdf("p2", "Two"))
        // The checkpoint points at index 1 before MainScreen composes, so the interrupted banner
        // appears at once.
        runBlocking { app.performanceStateRepository.saveCheckpoint(id, 1) }
        rule.setContent { MainScreen() }
        waitFor("Your performance of \"Late set\" was interrupted")
        rule.onNodeWithText("Resume").performClick()
        waitFor("2/2  Two")
        // Moving back overwrites the checkpoint with index 0.
        tap("Previous song")
        waitFor("1/2  One")
        rule.waitFor { checkpoint() == LastPerformanceState(id, 0) }
    }

    @Test fun aCheckpointRestoresOnlyItsOwnSetlist() {
        val first = setlist("First", pdf("p1", "One"), pdf("p2", "Two"))
        val other = setlist("Other", pdf("p3", "Three"), pdf("p4", "Four"))
        // A checkpoint for "First" must not decide where "Other" opens: it opens at index 0 and
        // the checkpoint is replaced with (other, 0).
        runBlocking { app.performanceStateRepository.saveCheckpoint(first, 1) }
        show(Screen.Performance.createRoute(other))
        waitFor("1/2  Three")
        rule.waitFor { checkpoint() == LastPerformanceState(other, 0) }
    }

    @Test fun theSavedPedalReconnectsAndDrivesThePerformanceOnlyWhilePedalControlIsOn() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val address = "00:11:22:33:44:55"
        val pedal = adapter.getRemoteDevice(address)
        val repo = app.pedalRepository
        // Starts the block on Dispatchers.Unconfined, so it runs on the calling thread until its
        // first suspension. The rule then waits until the block completes.
        fun onMain(block: suspend () -> Unit) = CoroutineScope(Dispatchers.Unconfined).async { block() }.also { rule.waitFor { it.isCompleted } }
        // The pedal: service FFF0 with the notifying button characteristic FFF1.
        fun attach(gatt: BluetoothGatt): BluetoothGattCharacteristic {
            // Adds the FFF0 service to the shadow GATT and reports the connection. It then waits
            // until the app has written ENABLE_NOTIFICATION_VALUE to the button's 2902 descriptor,
            // so presses are only sent once the app has subscribed.
            val button = BluetoothGattCharacteristic(uuid("fff1"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
            val cccd = BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE).also { button.addDescriptor(it) }
            shadowOf(gatt).addDiscoverableService(
                BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(button) })
            shadowOf(gatt).notifyConnection(address)
            rule.waitFor { cccd.value?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == true }
            return button
        }
        // The pedal was paired before; its link has dropped.
        onMain { repo.connectToDevice(PedalDevice(address, null)) }
        // The first connection creates the device's only GATT. After attach, the link is dropped
        // so the pedal is known but Disconnected.
        attach(shadowOf(pedal).bluetoothGatts.single())
        shadowOf(shadowOf(pedal).bluetoothGatts.single()).notifyDisconnection(address)
        rule.waitFor { repo.connectionState.value == PedalConnectionState.Disconnected }

        show(Screen.Performance.createRoute(setlist("Pedal set", pdf("p1", "One"), pdf("p2", "Two"))))
        waitFor("1 / 2")
        // Opening the performance reconnects the saved pedal, which shows as a second GATT on the
        // same device.
        rule.waitFor { shadowOf(pedal).bluetoothGatts.size == 2 }
        val gatt = shadowOf(pedal).bluetoothGatts.last()
        val button = attach(gatt)
        // Sends each state as a one-byte notification on the button characteristic; 1 then 0 is
        // one press and release.
        fun press(vararg states: Int) = states.forEach { shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, button, byteArrayOf(it.toByte())) }

        // Going by the expected screens: one tap pages forward, a double tap pages back, and
        // holding (1 with no 0) moves to the next song until released.
        press(1, 0)
        waitFor("2 / 2")
        press(1, 0, 1, 0)
        waitFor("1 / 2")
        press(1)
        waitFor("2/2  Two")
        press(0)

        // With pedal control off, the repository still emits the event below but the page must
        // stay at "1 / 2".
        tap("Disable pedal")
        waitFor("1 / 2")
        // UNDISPATCHED runs the block up to first() on this thread, so the collector is subscribed
        // before the press and cannot miss it.
        val event = CoroutineScope(Dispatchers.Default).async(start = CoroutineStart.UNDISPATCHED) { repo.pedalEvents.first() }
        press(1, 0)
        rule.waitFor { event.isCompleted }
        assertEquals(PedalEvent.SingleTap, runBlocking { event.await() })
        // The screen's collector got the same emission; it runs on the main thread.
        Thread.sleep(200)
        ShadowLooper.idleMainLooper()
        rule.waitForIdle()
        assertFalse(shown("2 / 2"))
        tap("Enable pedal")
        press(1, 0)
        waitFor("2 / 2")
        // Drops the Bluetooth pedal so only key input remains.
        onMain { repo.disconnect() }
        // A keyboard pedal counts only once its setting is on: its left arrow scrolls back.
        rule.onRoot().performKeyInput { pressKey(Key.DirectionLeft) }
        Thread.sleep(200)
        ShadowLooper.idleMainLooper()
        assertFalse(shown("1 / 2"))
        runBlocking { repo.setUsbKeyboardEnabled(true) }
        // The setting takes effect asynchronously, so the key is pressed again on every poll until
        // page 1 shows.
        rule.waitUntil(10_000) { rule.onRoot().performKeyInput { pressKey(Key.DirectionLeft) }; ShadowLooper.idleMainLooper(); shown("1 / 2") }
    }

    /**
     * Expands a short id into a full UUID, e.g. "fff1" → "0000fff1-0000-1000-8000-00805f9b34fb".
     */
    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")

    /** [client] joins [host]'s session over UDP on this machine; Robolectric's NsdManager finds it. */
    private fun link(host: SyncRepository, client: SyncRepository) = runBlocking {
        host.hostSession()
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        // Looks up the host's registration by the name it advertises, built the same way from
        // Build.MODEL, so the shadow NsdManager finds its listener.
        val key = NsdServiceInfo().apply { serviceName = "NorveTra ${Build.MODEL}"; serviceType = SyncNsdManager.SERVICE_TYPE }
        val advertised = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(key))!!
        client.startDiscovery()
        // Hands the advertised service to every discovery listener the client registered, as a
        // real network scan would.
        nsd.getDiscoveryListeners(SyncNsdManager.SERVICE_TYPE)!!.forEach { it.onServiceFound(advertised) }
        val resolved = NsdServiceInfo().apply {
            serviceName = advertised.serviceName; serviceType = advertised.serviceType
            // Both repositories run in this process, so the resolved host is loopback with the
            // advertised port.
            this.host = InetAddress.getLoopbackAddress(); port = advertised.port
        }
        nsd.getResolveListeners(advertised)!!.forEach { it.onServiceResolved(resolved) }
        client.joinSession(client.discoveredDevices.value.single())
        // Returns once the host counts exactly one client; after 10 s withTimeout throws instead.
        withTimeout(10_000) { host.connectedClientCount.first { it == 1 } }
    }

    @Test fun asHostSongChangesPlayStopAndScrollingGoOut() {
        // Both ends exist (and listen) before they are linked.
        val band = SyncRepository(app)
        show(Screen.Performance.createRoute(setlist("Band", chordPro("a", "Alpha"), pdf("b", "Bravo"))))
        waitFor("1/2  Alpha")
        link(app.syncRepository, band)
        val received = Collections.synchronizedList(mutableListOf<SyncCommand>())
        // UNDISPATCHED subscribes to incomingCommands before Play is tapped, so no command sent
        // from then on is lost; the synchronized list is read from the test thread while this
        // coroutine adds to it.
        val listening = CoroutineScope(Dispatchers.Default).async(start = CoroutineStart.UNDISPATCHED) { band.incomingCommands.collect { received += it } }
        tap("Play")
        // Play on the first song goes out as StartSong with that song's id and index 0.
        rule.waitFor { SyncCommand.StartSong("a", 0) in received }
        ShadowSystemClock.advanceBy(Duration.ofMillis(200))
        tap("Scroll forward")
        // Any ScrollTo past position 0 counts; its exact value is not checked.
        rule.waitFor { received.any { it is SyncCommand.ScrollTo && it.position > 0f } }
        tap("Next song")
        rule.waitFor { SyncCommand.NextSong in received }
        tap("Stop")
        rule.waitFor { SyncCommand.Stop in received }
        // Stops collecting and closes both ends of the link before the test ends.
        listening.cancel()
        band.disconnect()
        app.syncRepository.disconnect()
    }

    @Test fun asFollowerStartSongNextAndStopMoveTheScreen() {
        val leader = SyncRepository(app)
        show(Screen.Performance.createRoute(setlist("Band", pdf("p1", "One"), pdf("p2", "Two"), pdf("p3", "Three"))))
        waitFor("1/3  One")
        // Here the app's own repository is the client, so commands from the leader drive the
        // screen.
        link(leader, app.syncRepository)
        // StartSong names both the song id and its index; the screen jumps straight to index 1.
        runBlocking { leader.sendCommand(SyncCommand.StartSong("p2", 1)) }
        waitFor("2/3  Two")
        runBlocking { leader.sendCommand(SyncCommand.NextSong) }
        waitFor("3/3  Three")
        // Stop returns the follower to the first song.
        runBlocking { leader.sendCommand(SyncCommand.Stop) }
        waitFor("1/3  One")
        app.syncRepository.disconnect()
        leader.disconnect()
    }

    @Test fun eachStateChangeReachesTheServersLiveState() {
        val server = SyncServerStub(setOf("live-key")).start()
        // Points the app's sync settings at the stub and an API key it accepts, so live-state
        // pushes reach it.
        runBlocking {
            app.syncDataStore.edit { it[stringPreferencesKey("sync_server_url")] = server.url; it[stringPreferencesKey("sync_api_key")] = "live-key" }
        }
        // Reads the stub's private liveStates map by reflection while holding the server's lock.
        // singleOrNull gives null unless exactly one state is stored, so the check also requires a
        // single entry.
        fun live(field: String) = synchronized(server) {
            @Suppress("UNCHECKED_CAST")
            val states = SyncServerStub::class.java.getDeclaredField("liveStates").apply { isAccessible = true }.get(server) as Map<String, JsonObject>
            states.values.singleOrNull()?.get(field)?.jsonPrimitive?.content
        }
        show(Screen.Performance.createRoute(setlist("Live", pdf("p1", "One"), pdf("p2", "Two"))))
        waitFor("1/2  One")
        tap("Next song")
        // The song change alone must bring title, id and file type together in one live state.
        rule.waitFor { live("songTitle") == "Two" && live("songId") == "p2" && live("fileType") == "pdf" }
        tap("Play")
        rule.waitFor { live("isPlaying") == "true" }
        // Stops the stub so its port is released.
        server.stop()
    }

    @Test fun anUnchangedLiveStateIsNotPushedAgain() {
        val pushed = mutableListOf<LiveStatePayload>()
        var key = ""
        // Swaps HTTP for a lambda that records each payload, with the key read from the local var
        // on every call.
        val pusher = CloudLivePusher.forTest({ key }, { "http://127.0.0.1" }) { _, _, payload -> pushed += payload }
        fun change(title: String) = pusher.onStateChanged(title, "id", "pdf", null, 0f, 120, true)
        change("One")
        key = "k"
        change("One")
        change("One")
        change("Two")
        pusher.reset()
        change("Two")
        // Trace: the call made before key is set leaves no entry; the first "One" after key = "k"
        // is pushed; the repeated "One" is skipped; "Two" is pushed; after reset the same "Two" is
        // pushed again.
        assertEquals(listOf("One", "Two", "Two"), pushed.map { it.songTitle })
    }

    @Test fun pulseStartsOnlyWithTheMicrophoneThenScrollsAtTheTempoItHears() {
        // The 120-second click track feeds the microphone, and reads counts every buffer the app
        // pulls from it.
        val clicks = PulseEngineTest.ClickTrack(seconds = 120)
        val reads = AtomicInteger()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                reads.incrementAndGet()
                return clicks.readInShortArray(audioData, offsetInShorts, sizeInShorts, isBlocking)
            }
        })
        show(Screen.SetlistEditor.createRoute(setlist("Pulse set", chordPro("a", "Alpha"), pdf("b", "Bravo"))))
        waitFor("Alpha")
        tap("Start Pulse performance")
        // micGranted is still false, so the first request is refused and the prompt appears.
        waitFor("Microphone access required")
        rule.onNodeWithText("Grant access").performClick()
        waitFor("Open settings")
        // Two refusals must not have opened the microphone: no buffer was read.
        assertEquals(0, reads.get())

        micGranted = true
        rule.onNodeWithText("Grant access").performClick()
        waitFor("Start playing. Pulse needs a few bars")
        // Locking needs several bars of audio, so this wait allows 30 s.
        waitFor("Locked", seconds = 30)
        // The tempo replaces the "--" shown while none is known.
        rule.waitFor { !shown("--") }
        rule.onNodeWithContentDescription("Phone microphone").assertExists()
        rule.waitFor { scrolled() }
        tap("Next")
        waitFor("2/2  Bravo")
        // Pulse keeps the song but refuses PDF scrolling.
        waitFor("Pulse cannot scroll PDF files.")
        tap("Previous")
        waitFor("1/2  Alpha")
        // A locked tempo can start the band's metronome, which outlives the screen. Robolectric's
        // AudioTrack never blocks its silence loop, so left running it would spin through the later tests.
        app.syncRepository.stopMetronome()
    }
}
