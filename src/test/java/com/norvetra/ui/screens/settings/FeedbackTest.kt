/*
 * Drives the feedback screen against the sync server from the base class and reads back what that
 * server recorded. Before each test, sync is pointed at the server and the screen is opened. Each
 * test fills the screen's single text field, sends, and checks both the on-screen result and the
 * recorded JSON bodies. The server keeps its received feedback in a private list, so the test
 * reads that list by reflection.
 */
package com.norvetra.ui.screens.settings

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import com.norvetra.stub.server.SyncServerStub
import com.norvetra.ui.navigation.Screen
import kotlinx.serialization.json.JsonObject
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedbackTest : ServerSettingsTestBase() {
    @Suppress("UNCHECKED_CAST")
    private fun received() = synchronized(server) {
        (SyncServerStub::class.java.getDeclaredField("feedback").apply { isAccessible = true }.get(server) as List<JsonObject>).toList()
    }
    /**
     * The screen has one editable node, so this match is unique; the new text replaces whatever
     * the field held.
     */
    private fun write(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)

    @Before fun openFeedback() {
        saveSyncConfig()
        show(Screen.Feedback.route)
    }

    @Test fun feedbackGoesToTheServerWithItsCategoryAndContactChoice() {
        click("🐞 Bug")
        write("The pedal skips a page")
        click("You may contact me about this feedback")
        click("Send")
        waitFor("Thanks! Your feedback has been sent.")
        val sent = received().single()
        // The category arrives lower case, and the contact choice is a JSON primitive whose
        // content is the string true.
        assertEquals(listOf("The pedal skips a page", "bug", "true"), listOf("text", "category", "contactOk").map { sent[it]!!.jsonPrimitive.content })
        click("Back")
        waitForRoute(Screen.Settings.route)
    }

    @Test fun feedbackUnderTenCharactersIsNotSentAndAServerErrorCanBeDismissed() {
        write("Too short")
        waitFor("Please enter at least 10 characters.")
        // The text is nine characters, so tapping Send here must record nothing; the final
        // assertion confirms it.
        click("Send")
        // Ten blanks pass the length rule; the server refuses them.
        write(" ".repeat(10))
        click("Send")
        waitFor("Server error: 400")
        click("Dismiss")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Server error", substring = true).fetchSemanticsNodes().isEmpty() }
        write("Long enough now")
        click("Send")
        waitFor("Thanks!")
        // Only this text was recorded: neither the nine-character text nor the ten blanks reached
        // the server's list.
        assertEquals(listOf("Long enough now"), received().map { it["text"]!!.jsonPrimitive.content })
    }
}
