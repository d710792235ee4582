/*
 * Drives the settings hub, pedal, band sync and role screens under Robolectric, with the theme fed
 * from the saved display presets. show composes the nav graph once per test. It installs a
 * registry that grants any permission request and records the body font size each time the theme
 * composes. Waits advance the main looper in 50 ms steps so delayed work from Bluetooth scanning
 * and the view models runs. The tests check both what the screens show and what reached the
 * repositories, data stores, system-service shadows and sockets.
 */
package com.norvetra.ui.screens.settings

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.unit.TextUnit
import androidx.core.app.ActivityOptionsCompat
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.norvetra.NorveTraApplication
import com.norvetra.data.model.InstrumentRole
import com.norvetra.data.sync.syncDataStore
import com.norvetra.freshStart
import com.norvetra.sync.manager.SyncNsdManager
import com.norvetra.sync.model.SyncDevice
import com.norvetra.sync.repository.SyncRepository
import com.norvetra.sync.service.SyncForegroundService
import com.norvetra.ui.navigation.DisplaySettingsDestination
import com.norvetra.ui.navigation.PedalSettingsDestination
import com.norvetra.ui.navigation.RoleSelectionRoute
import com.norvetra.ui.navigation.Screen
import com.norvetra.ui.navigation.SyncSettingsRoute
import com.norvetra.ui.theme.ContrastPreset
import com.norvetra.ui.theme.LibraryViewMode
import com.norvetra.ui.theme.NorveTraTheme
import com.norvetra.ui.theme.ZoomPreset
import java.net.InetAddress
import java.security.Permission
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings screens composed as the nav graph joins them, under the theme the saved presets give. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = createComposeRule()
    private val app: NorveTraApplication get() = ApplicationProvider.getApplicationContext()
    private lateinit var nav: NavHostController
    /**
     * Written from inside the theme on every composition, so tests read the size that the current
     * zoom preset produced.
     */
    private var bodySize = TextUnit.Unspecified

    @Before fun fresh() {
        freshStart(onboarded = true)
    }

    /** The permission dialog grants whatever it is asked. */
    private val grantingRegistry = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            // Launches nothing. It grants the requested permissions in Robolectric's app shadow,
            // then delivers a result that maps each permission to true, so the screen sees both
            // the result and the granted state.
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                // Expects the array input of a multiple-permission request.
                val asked = (input as Array<*>).map { it as String }
                shadowOf(app).grantPermissions(*asked.toTypedArray())
                dispatchResult(requestCode, asked.associateWith { true })
            }
        }
    }

    /** The theme is fed from the saved presets as the app's activity feeds it; other issues' routes are bare. */
    private fun show(start: String) = rule.setContent {
        val prefs = app.displayPreferencesManager
        // Each default applies until its flow first emits.
        val zoom by prefs.zoomPresetFlow.collectAsState(ZoomPreset.MEDIUM)
        val contrast by prefs.contrastPresetFlow.collectAsState(ContrastPreset.NORMAL)
        val xr by prefs.xrModeFlow.collectAsState(false)
        NorveTraTheme(zoom, contrast, xr) {
            // The bodyLarge size under the current presets, read by the hub test.
            bodySize = MaterialTheme.typography.bodyLarge.fontSize
            nav = rememberNavController()
            // Screens that request permissions get the granting registry through this composition
            // local.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides grantingRegistry) {
                NavHost(nav, start) {
                    composable(Screen.Settings.route) { DisplaySettingsDestination(nav)(this, it) }
                    composable(Screen.PedalSettings.route) { PedalSettingsDestination(nav)(this, it) }
                    composable(Screen.SyncSettings.route) { SyncSettingsRoute(nav)(this, it) }
                    composable(Screen.RoleSettings.route) { RoleSelectionRoute(nav)(this, it) }
                    // These routes render only their name, which is enough for waitForRoute and
                    // popBackStack.
                    for (route in listOf(Screen.Login.route, Screen.BandSelector.route, Screen.ServerSync.route, Screen.Feedback.route)) {
                        composable(route) { Text(route) }
                    }
                }
            }
        }
    }

    /** Turns the main looper too, for the BLE library's and the view models' delayed work. */
    private fun waitUntil(done: () -> Boolean) = rule.waitUntil(15_000) {
        // Robolectric's paused main looper does not run posted delays by itself, so each check
        // moves its clock forward 50 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        done()
    }
    /**
     * Matches the exact text, unlike the substring wait in the server settings tests.
     */
    private fun waitFor(text: String) = waitUntil { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun waitForRoute(route: String) = waitUntil { nav.currentDestination?.route == route }
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test fun hubSavesDisplaySettingsTheThemeReadsBackAndOpensTheOtherSettings() {
        val prefs = app.displayPreferencesManager
        show(Screen.Settings.route)
        // 16 sp is the body size at the medium zoom default.
        waitUntil { bodySize.value == 16f }
        click("Large")
        // Large scales the size by 1.3, giving 20.8. The comparison is exact, so the theme must
        // arrive at the same Float product.
        waitUntil { bodySize.value == 16f * 1.3f }
        // This is the hub's only toggleable node; switching it multiplies the size by a further
        // 1.2, giving 24.96.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        waitUntil { bodySize.value == 16f * 1.3f * 1.2f }
        click("Stage")
        waitUntil { runBlocking { prefs.contrastPresetFlow.first() } == ContrastPreset.STAGE }
        click("By artist")
        waitUntil { runBlocking { prefs.libraryViewModeFlow.first() } == LibraryViewMode.BY_ARTIST }
        // Checked again after the view mode change, showing that choosing a view mode did not
        // reset contrast.
        assertEquals(ContrastPreset.STAGE, runBlocking { prefs.contrastPresetFlow.first() })
        // Scrolls first, since the footer may not be composed until it is reached.
        rule.onNodeWithText("Version 0.9-beta").performScrollTo()
        rule.onNodeWithText("Your songs, on stage.").assertExists()

        // Each row must open its route and leave Settings beneath it.
        for ((row, route) in listOf("Foot pedal" to Screen.PedalSettings, "Band sync" to Screen.SyncSettings,
            "Instrument role" to Screen.RoleSettings, "Server sync" to Screen.ServerSync, "Feedback" to Screen.Feedback)) {
            click(row)
            waitForRoute(route.route)
            rule.runOnIdle { nav.popBackStack() }
            waitForRoute(Screen.Settings.route)
        }
        // Signed out with an API key configured, the key still signs in.
        val apiKey = stringPreferencesKey("sync_api_key")
        // The key is written straight to the store, and the hub must pick it up from there.
        runBlocking { app.syncDataStore.edit { it[apiKey] = "key-1" } }
        app.authManager.clearSession()
        try { waitFor("Signed in with an API key") } finally { runBlocking { app.syncDataStore.edit { it.remove(apiKey) } } }
    }

    @Test fun logoutClearsTheSessionAndTheClientAndReturnsToLoginAlone() {
        // Saves a session with a token, a name and an email; the hub shows the name.
        app.authManager.saveSession("token-1", "Ann", "ann@band.example")
        // Kept so it can be compared with the client after signing out.
        val client = app.apiClient.client
        show(Screen.Settings.route)
        waitFor("Ann")
        click("Switch band")
        waitForRoute(Screen.BandSelector.route)
        rule.runOnIdle { nav.popBackStack() }
        waitForRoute(Screen.Settings.route)

        click("Sign out")
        waitForRoute(Screen.Login.route)
        // Login is the only entry left, because signing out clears the back stack.
        assertNull(nav.previousBackStackEntry)
        assertNull(app.authManager.getSessionToken())
        // A different instance means the client was rebuilt rather than kept with the old session.
        assertNotSame(client, app.apiClient.client)
    }

    @Test fun pedalAsksForBluetoothScansStopsByItselfConnectsAndShowsAHidPedal() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // The shadow adapter is switched on so that scanning can start.
        shadowOf(adapter).setEnabled(true)
        // The device has no name set, so the list labels it Unknown device.
        val pedal = adapter.getRemoteDevice("00:11:22:33:44:55")
        show(Screen.PedalSettings.route)
        // Before permission is granted the screen shows a permission card. Grant permission then
        // goes through grantingRegistry.
        rule.onNodeWithText("Bluetooth permission").assertExists()
        click("Grant permission")
        click("Scan for pedals")
        waitFor("Scanning…")
        // The screen must have registered exactly one scan callback. A result at -50 dBm with no
        // scan record is fed to it.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
            .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(pedal, null, -50, 0L))
        waitFor(pedal.address)
        rule.onNodeWithText("Scanning…").assertExists()
        // The scan stops by itself after 15 s; the devices found stay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        // The scan button is back, so the stop ran on the looper clock.
        rule.onNodeWithText("Scan for pedals").assertExists()

        click("Unknown device")
        // Tapping the found device connects to it and saves it as the paired pedal.
        waitFor("Paired pedal")
        // A pedal with the HID service types keys instead of notifying.
        val gatt = shadowOf(pedal).bluetoothGatts.single()
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(
            UUID.fromString("00001812-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY))
        // Reporting the connection lets discovery find the added service, and the screen then
        // labels the pedal HID.
        shadowOf(gatt).notifyConnection(pedal.address)
        waitFor("HID")
        rule.onNodeWithText("This pedal works as a keyboard. Pair it in the Android Bluetooth settings instead.").assertExists()
        click("Disconnect")
        waitUntil { rule.onAllNodesWithText("Paired pedal").fetchSemanticsNodes().isEmpty() }
        // Disconnect also forgets the saved address.
        assertNull(runBlocking { app.pedalRepository.savedPedalAddress.first() })

        // With the pedal gone, the screen's only toggleable node is the USB keyboard switch.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        waitUntil { runBlocking { app.pedalRepository.usbKeyboardEnabledFlow.first() } }
        // Turning the switch on reveals the key mapping list, in which the spacebar maps to next
        // song.
        rule.onNodeWithText("Spacebar").performScrollTo()
        rule.onNodeWithText("Next song").assertExists()
    }

    @Test fun bandSyncHostsCountsMembersThenFindsAndJoinsASession() {
        // Robolectric's NsdManager shadow records registrations and listeners. The test uses it to
        // read the host's port and to play discovery and resolution by hand.
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        // The lookup key for the host's registration; the test expects the host to register under
        // this name and type.
        val key = NsdServiceInfo().apply { serviceName = "NorveTra ${Build.MODEL}"; serviceType = SyncNsdManager.SERVICE_TYPE }
        show(Screen.SyncSettings.route)
        click("Host a session")
        waitFor("Devices connected: 0")
        // Hosting must start the foreground sync service.
        assertEquals(SyncForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // A second repository in the same app joins the host over loopback, as another band
        // member's device would.
        val member = SyncRepository(app)
        val hostPort = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(key))!!.port
        runBlocking { member.joinSession(SyncDevice(InetAddress.getLoopbackAddress(), hostPort, "host")) }
        waitFor("Devices connected: 1")
        click("Disconnect")
        // Also closes the member's side, so the next part starts with no client.
        member.disconnect()

        // A separate repository now hosts, and the screen takes the member's role.
        val host = SyncRepository(app)
        runBlocking { host.hostSession() }
        click("Find a session")
        // Nothing has been reported to the discovery listeners yet, so the list is empty.
        waitFor("No sessions found on this network.")
        val advertised = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(key))!!
        // Reports the host's advertised service to every discovery listener the screen registered.
        nsd.getDiscoveryListeners(SyncNsdManager.SERVICE_TYPE)!!.forEach { it.onServiceFound(advertised) }
        // The resolved form adds the loopback address and the advertised port, which the screen
        // connects to.
        val resolved = NsdServiceInfo().apply {
            serviceName = advertised.serviceName; serviceType = advertised.serviceType
            this.host = InetAddress.getLoopbackAddress(); port = advertised.port
        }
        nsd.getResolveListeners(advertised)!!.forEach { it.onServiceResolved(resolved) }
        click(advertised.serviceName)
        waitFor("Connected to host")
        rule.onNodeWithText("Role: Member").assertExists()
        // The host repository sees the screen's connection.
        waitUntil { host.connectedClientCount.value == 1 }
        click("Disconnect")
        waitFor("Host a session")
        host.disconnect()
    }

    @Test fun aSocketThatCannotBeBoundShowsTheErrorAndRetries() {
        show(Screen.SyncSettings.route)
        // The system refuses every port while this is in place.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) = Unit
            override fun checkPermission(perm: Permission, context: Any?) = Unit
            // Every other permission is allowed; only opening a listening socket throws.
            override fun checkListen(port: Int) = throw SecurityException("port $port refused")
        })
        try {
            click("Host a session")
            waitFor("Band sync error")
        } finally {
            // Restored in finally so that Retry can bind again.
            System.setSecurityManager(null)
        }
        // The error shows the exception's message. Port 0 is the port the host asked to bind,
        // which leaves the system to choose a free port.
        rule.onNodeWithText("port 0 refused").assertExists()
        click("Retry")
        waitFor("Devices connected: 0")
        click("Disconnect")
    }

    @Test fun roleTapSelectsAnotherReplacesAndReTapClears() {
        val roles = app.roleRepository
        // Starts with no role, so the first tap is a fresh selection.
        runBlocking { roles.clearRole() }
        show(Screen.RoleSettings.route)
        val selected = { runBlocking { roles.selectedRole.first() } }
        click("Guitar")
        waitUntil { selected() == InstrumentRole.GUITAR }
        click("Bass")
        waitUntil { selected() == InstrumentRole.BASS }
        // Selecting Bass replaced Guitar, so exactly one row carries the Selected marker.
        assertEquals(1, rule.onAllNodesWithContentDescription("Selected").fetchSemanticsNodes().size)
        // Tapping the selected role again clears it.
        click("Bass")
        waitUntil { selected() == null }
        waitUntil { rule.onAllNodesWithContentDescription("Selected").fetchSemanticsNodes().isEmpty() }
    }
}
