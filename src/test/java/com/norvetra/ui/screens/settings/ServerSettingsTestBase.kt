/*
 * Shared setup for the server sync, band setup and feedback screen tests. Each test instance
 * starts its own sync server that accepts the key band-key. @Before resets the app and @After
 * stops the server. A test writes the sync settings with saveSyncConfig, composes the nav graph
 * once with show, and then drives it through the text-based wait and click helpers.
 */
package com.norvetra.ui.screens.settings

import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.norvetra.NorveTraApplication
import com.norvetra.data.sync.syncDataStore
import com.norvetra.freshStart
import com.norvetra.stub.server.SyncServerStub
import com.norvetra.ui.navigation.BandSetupDestination
import com.norvetra.ui.navigation.FeedbackDestination
import com.norvetra.ui.navigation.Screen
import com.norvetra.ui.navigation.ServerSyncSettingsDestination
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule

/** Server sync, band setup and feedback, composed as the nav graph joins them, against the server stand-in. */
abstract class ServerSettingsTestBase {
    @get:Rule val rule = createComposeRule()
    val app: NorveTraApplication get() = ApplicationProvider.getApplicationContext()
    /**
     * The server is created with the test instance, which JUnit makes afresh for each test, so
     * every test gets its own server and URL.
     */
    val server = SyncServerStub(setOf("band-key")).start()
    /**
     * Only show sets this, and waitForRoute reads it, so waitForRoute must run after show.
     */
    lateinit var nav: NavHostController

    @Before fun setUp() {
        freshStart(onboarded = true)
    }

    @After fun stopServer() = server.stop()

    /**
     * The defaults describe sync pointed at this server, with no key and switched off. The
     * explicit Unit makes the function return Unit rather than the edited preferences.
     */
    fun saveSyncConfig(url: String = server.url, key: String = "", enabled: Boolean = false) = runBlocking<Unit> {
        app.syncDataStore.edit {
            it[stringPreferencesKey("sync_server_url")] = url
            it[stringPreferencesKey("sync_api_key")] = key
            it[booleanPreferencesKey("sync_enabled")] = enabled
        }
    }

    /** Opens [route] from a bare settings hub (the other half of the settings issue). */
    fun show(route: String) {
        // The compose rule allows content to be set only once per test, so show can be called only
        // once per test.
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, Screen.Settings.route) {
                // The hub shows only its route name. It sits under the opened screen, so Back or
                // popBackStack lands on it.
                composable(Screen.Settings.route) { Text(Screen.Settings.route) }
                composable(Screen.ServerSync.route) { with(ServerSyncSettingsDestination(nav)) { Content(it) } }
                composable(Screen.BandSetup.route) { with(BandSetupDestination(nav)) { Content(it) } }
                composable(Screen.Feedback.route) { with(FeedbackDestination(nav)) { Content(it) } }
            }
        }
        // Navigating after composition leaves Settings on the back stack beneath the requested
        // route.
        rule.runOnIdle { nav.navigate(route) }
        waitForRoute(route)
    }

    /**
     * Matches by substring, so a prefix such as Thanks! finds the full message.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    fun waitFor(text: String) = rule.waitUntil(10_000) { shown(text) }
    /** Waits out a snackbar, which would take the touches meant for what it covers. */
    fun waitGone(text: String) = rule.waitUntil(20_000) { !shown(text) }
    /**
     * Reads the destination on the UI thread once Compose is idle, so a navigation still in flight
     * counts as not there yet.
     */
    fun waitForRoute(route: String) = rule.waitUntil(10_000) { rule.runOnIdle { nav.currentDestination?.route } == route }
    /**
     * Matches the exact text and fails if no node, or more than one node, has it.
     */
    fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
}
