/*
 * Checks that the band setup screen follows the sync store while it is open. With no key saved it
 * says so. Once a key is saved it shows a join link, the key and a QR code. It also copies the
 * link to the clipboard with a confirmation and opens the server sync screen.
 */
package com.norvetra.ui.screens.settings

import android.content.ClipboardManager
import android.net.Uri
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.norvetra.ui.navigation.Screen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BandSetupTest : ServerSettingsTestBase() {
    @Test fun showsTheJoinQrAndLinkForTheKeyCopiesItAndOpensServerSync() {
        saveSyncConfig()
        show(Screen.BandSetup.route)
        waitFor("No API key set up yet.")
        // The key is saved while the screen is already showing, so the link can appear only if the
        // screen reacts to store changes without being reopened.
        saveSyncConfig(key = "band-key", enabled = true)
        val link = "https://norvetra.app/join/band-key"
        waitFor(link)
        waitFor("API key: band-key")
        rule.onNodeWithContentDescription("QR code to join the band").assertExists()
        // What the app's join link handler takes: host norvetra.app, a /join path, the key last.
        val uri = Uri.parse(link)
        assertEquals(listOf("norvetra.app", true, "band-key"), listOf(uri.host, uri.path!!.startsWith("/join"), uri.lastPathSegment))

        // The copy control has no text of its own, so it is found as the clickable node whose
        // sibling contains the link text.
        rule.onNode(hasClickAction() and hasAnySibling(hasAnyChild(hasText(link)))).performScrollTo().performClick()
        waitFor("Invite link copied")
        // The first clipboard item must be exactly the link the screen showed.
        assertEquals(link, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
        waitGone("Invite link copied")
        click("Server sync")
        waitForRoute(Screen.ServerSync.route)
    }
}
