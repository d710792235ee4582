/*
 * Exercises the server sync settings screen against the sync server from the base class. The first
 * test switches sync on, fills in the URL and key, and tests the connection. It then checks the
 * saved config and runs a sync through WorkManager's test driver. The second test feeds four URL
 * and key pairs and checks the message each one produces.
 */
package com.norvetra.ui.screens.settings

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.work.testing.WorkManagerTestInitHelper
import com.norvetra.data.sync.SyncConfig
import com.norvetra.ui.navigation.Screen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerSyncSettingsTest : ServerSettingsTestBase() {
    /**
     * Finds the editable field that also carries the label text and replaces its content.
     */
    private fun type(label: String, value: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

    @Test fun enableSetUpTestAndSyncNowWithTheServer() {
        saveSyncConfig()
        show(Screen.ServerSync.route)
        waitFor("Server sync is off")
        click("Connect to a band")
        waitForRoute(Screen.BandSetup.route)
        // Returns to the sync screen from band setup without a Back control.
        rule.runOnIdle { nav.popBackStack() }

        rule.onNodeWithContentDescription("Enable server sync").performClick()
        waitFor("Tap here to sync with your band.")
        click("Got it")
        // Gone once the store says it was seen.
        waitGone("Tap here to sync with your band.")
        type("Server URL", server.url)
        type("API key", "band-key")
        rule.onNodeWithContentDescription("Show key").performClick()
        rule.onNodeWithContentDescription("Hide key").assertExists()
        click("Test connection")
        waitFor("Connection successful.")
        waitGone("Connection successful.")
        // By now the store holds the typed URL and key, with sync switched on.
        assertEquals(SyncConfig(server.url, "band-key", enabled = true), runBlocking { SyncConfig.fromDataStore(app) })

        click("Sync now")
        waitFor("Connecting…")
        // The sync work must be the only entry. The screen shows Connecting… before the driver
        // marks the work's constraints met; after that the worker runs against the server and the
        // screen reaches Up to date.
        val work = runBlocking { app.syncManager.syncWorkInfo.first().single() }
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        waitFor("Up to date")
    }

    @Test fun connectionTestTellsSuccessInvalidKeyNoEndpointAndUnreachable() {
        saveSyncConfig(key = "band-key", enabled = true)
        show(Screen.ServerSync.route)
        // The URL field is filled from the saved config.
        waitFor(server.url)
        // The right key, a wrong key, a path the server does not serve, and a host in the .invalid
        // domain, which never resolves, each give their own message.
        for ((url, key, message) in listOf(
            Triple(server.url, "band-key", "Connection successful."),
            Triple(server.url, "other-key", "Invalid API key."),
            Triple("${server.url}/elsewhere", "band-key", "Sync endpoint not found on this server."),
            Triple("http://no-such-host.invalid", "band-key", "Server unreachable."),
        )) {
            type("Server URL", url)
            type("API key", key)
            click("Test connection")
            waitFor(message)
            // Waiting out each snackbar keeps it from covering the next taps and from satisfying
            // the next round's wait.
            waitGone(message)
        }
    }
}
