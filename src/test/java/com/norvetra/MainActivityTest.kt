/*
 * Drives MainActivity end to end in Robolectric on a 400 by 800 dp screen, each test beginning
 * with freshStart so that no store, keystore, WorkManager or database entry remains from an
 * earlier test. Tests start the activity through launch(), which also lets the splash pass. They
 * then click nodes by visible text or content description and wait with rule.waitFor, which turns
 * the main looper so coroutines on Dispatchers.Main can advance. Outcomes are checked on screen
 * and in the stores behind it: SyncConfig read from its DataStore, WorkManager's unique periodic
 * sync work, and the setlist and checkpoint repositories held by the application. The application
 * loads lazily, so freshStart must run before anything touches app or launches the activity.
 */
package com.norvetra

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.norvetra.data.context
import com.norvetra.data.sync.SyncConfig
import com.norvetra.ui.theme.ContrastPreset
import com.norvetra.ui.theme.HighContrastColorScheme
import com.norvetra.ui.theme.StageColorScheme
import com.norvetra.ui.screens.viewer.ShadowPdfPage
import com.norvetra.ui.screens.viewer.ShadowPdfRenderer
import com.norvetra.ui.theme.ZoomPreset
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
@LazyApplication(LazyApplication.LazyLoad.ON)
class MainActivityTest {
    /**
     * An empty rule launches no activity of its own; each test starts one through ActivityScenario
     * or Robolectric.buildActivity, after freshStart has run.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Returns the scenario so callers can close it with use; by the time it returns, the shadow
     * clock is past the splash's 1.5 s.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { rule.passSplash() }
    /**
     * Blocks the test thread to read the sync settings as persisted in their DataStore, not as any
     * screen shows them.
     */
    private fun syncConfig() = runBlocking { SyncConfig.fromDataStore(context) }
    /**
     * Gives null when no such work exists, and also when more than one entry does, because of
     * singleOrNull.
     */
    private fun periodicSync() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("periodic_library_sync").get().singleOrNull()?.state

    /**
     * Steps through the three onboarding pages with Next and Get started, which must land on the
     * login screen.
     */
    @Test fun aFirstStartShowsTheOnboardingOnceThenTheMainHost() {
        freshStart(onboarded = false)
        ShadowBuild.setManufacturer("Google") // such devices show the merged_grey asset above the pages
        launch().use {
            rule.waitFor { rule.shows("Your song library") }
            rule.onNodeWithText("Next").performClick()
            rule.onNodeWithText("Setlists and performance").assertIsDisplayed()
            rule.onNodeWithText("Next").performClick()
            rule.onNodeWithText("Play together").assertIsDisplayed()
            rule.onNodeWithText("Get started").performClick()
            rule.waitFor { rule.shows("Continue with API key") }
        }
        // A second activity in the same process must open straight on the login screen, so the
        // finished onboarding has to outlive the first activity.
        launch().use {
            rule.onNodeWithText("Continue with API key").assertIsDisplayed()
            assertEquals(false, rule.shows("Your song library"))
        }
    }

    /**
     * LARGE zoom must scale the title's font by 1.3, and STAGE contrast must color it with
     * StageColorScheme; XR mode then switches the color to HighContrastColorScheme and scales the
     * size by a further 1.2.
     */
    @Test fun theThemeFollowsTheSavedZoomContrastAndXrMode() {
        freshStart(onboarded = true)
        launch().use {
            // The action fills the list with exactly one layout result; its input style is the
            // style the title was actually laid out with after theme and zoom.
            fun title(): TextStyle = mutableListOf<TextLayoutResult>().also {
                rule.onNodeWithText("NorveTra").fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(it)
            }.single().layoutInput.style
            // Baseline at the default zoom. If it were 20 sp, LARGE must give 26 and XR mode 31.2,
            // each within 0.01.
            val medium = title().fontSize.value
            val prefs = app.displayPreferencesManager
            // Both presets are written through the application's manager, and the screen changes
            // only once the observed preferences emit and recompose, hence the wait that follows.
            runBlocking { prefs.setZoomPreset(ZoomPreset.LARGE); prefs.setContrastPreset(ContrastPreset.STAGE) }
            rule.waitFor { title().color == StageColorScheme.onSurface }
            assertEquals(medium * 1.3f, title().fontSize.value, 0.01f)
            runBlocking { prefs.setXrMode(true) }
            rule.waitFor { title().color == HighContrastColorScheme.onSurface }
            assertEquals(medium * 1.3f * 1.2f, title().fontSize.value, 0.01f)
        }
    }

    /**
     * Opens About from the app icon and checks its texts and its Back arrow, then joins a band
     * from it with an API key. Joining must save the key, enable sync, enqueue the periodic work
     * and show a confirmation toast.
     */
    @Test fun aboutShowsTheVersionAndItsConnectTurnsSyncOn() {
        freshStart(onboarded = true)
        launch().use {
            rule.onNodeWithContentDescription("NorveTra icon").performClick()
            rule.onNodeWithText("Version 0.9-beta").assertIsDisplayed()
            rule.onNodeWithText("Your songs, on stage.").assertIsDisplayed()
            rule.onNodeWithContentDescription("Back").performClick()
            rule.onNodeWithText("Continue with API key").assertIsDisplayed()
            rule.onNodeWithContentDescription("NorveTra icon").performClick()
            rule.onNodeWithText("API key").performTextInput("band-key")
            rule.onNodeWithText("Join a band").performClick()
            // The work is enqueued asynchronously, so the test waits for ENQUEUED before reading
            // the stored config.
            rule.waitFor { periodicSync() == WorkInfo.State.ENQUEUED }
            assertEquals(listOf("band-key", true), syncConfig().let { listOf(it.apiKey, it.enabled) })
            assertEquals("Joined the band. Sync is now enabled.", ShadowToast.getTextOfLatestToast())
            // The Back key goes back as the arrow does, and the activity keeps running.
            it.onActivity { activity -> activity.onBackPressedDispatcher.onBackPressed() }
            // Back must now land on the empty library instead of the login screen that appeared
            // before joining.
            rule.waitFor { rule.shows("Your library is empty") }
            it.onActivity { activity -> assertEquals(false, activity.isFinishing) }
        }
    }

    /**
     * On a wider screen Robolectric measures a dialog window twice in each traversal (at the
     * preferred dialog width, 320 dp, then at the screen's) and never draws it, so a text field in
     * the dialog lays its text out again on every idle check and Compose never gets idle. At 320 dp
     * the dialog is measured once.
     */
    @Test @Config(qualifiers = "w320dp-h800dp-port", shadows = [ShadowPdfRenderer::class, ShadowPdfPage::class])
    fun importedSongsGoIntoANewSetlistThatIsPerformed() {
        // Each source file is written before launch, so the picker result can hand over URIs that
        // already resolve.
        freshStart(onboarded = true)
        // getUriForFile throws unless the file lies under a path the provider declares. The URI it
        // returns is a content URI of the kind a document picker hands back.
        fun file(name: String, bytes: ByteArray) = FileProvider.getUriForFile(context, "com.norvetra.fileprovider",
            File(context.cacheDir, "exports/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) })
        // A small score body with a title, an artist, a tempo automation, one section and one
        // fretted note; its title must later appear in the library.
        val gpif = "<GPIF><Score><Title>Harbour Lights</Title><Artist>Bar Band</Artist></Score><MasterTrack><Automations><Automation>" +
            "<Type>Tempo</Type><Value>96 2</Value></Automation></Automations></MasterTrack><MasterBars><MasterBar><Section><Text>Verse</Text>" +
            "</Section></MasterBar></MasterBars><Notes><Note><Properties><Property name=\"Fret\"><Fret>5</Fret></Property></Properties></Note></Notes></GPIF>"
        // Packs the score into a ZIP under Content/score.gpif. use closes the stream, so the
        // archive is complete before toByteArray copies it.
        val gp = ByteArrayOutputStream().also { out -> ZipOutputStream(out).use { it.putNextEntry(ZipEntry("Content/score.gpif")); it.write(gpif.toByteArray()) } }
        // A ChordPro text, a PDF and a Guitar Pro file are imported in one pick. The PDF's name
        // has a prefix before Blue Scales, which is why that title is later found by substring.
        val uris = listOf(
            file("Hallelujah.txt", "{title: Hallelujah}\n[C]I heard there was a [Am]secret chord\n".toByteArray()),
            file("Pass - Blue Scales.pdf", "%PDF-1.4\n<</Type/Page>>\n".toByteArray()),
            file("Harbour Lights.gp", gp.toByteArray()),
        )
        launch().use { scenario ->
            rule.onNodeWithText("Continue with API key").performClick()
            rule.onNodeWithContentDescription("Add song").performClick()
            rule.onNodeWithText("Import From File").performClick()
            // The test takes the intent the screen started for a result and answers it with
            // RESULT_OK, carrying all three URIs as ClipData the way a multi-select picker does.
            scenario.onActivity { activity ->
                val picker = shadowOf(activity).nextStartedActivityForResult.intent
                // newRawUri holds the first URI, and the remaining two are added as further items,
                // giving a clip of three.
                val picked = ClipData.newRawUri("files", uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
                shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().apply { clipData = picked })
            }
            // The import ends in a report, and the songs must be saved from it before the library
            // lists them.
            rule.waitFor { rule.shows("Import report") }
            rule.onNodeWithText("Save").performClick()
            rule.waitFor { rule.shows("Hallelujah") && rule.shows("Harbour Lights") }

            rule.onNodeWithText("Setlists").performClick()
            rule.onNodeWithContentDescription("New setlist").performClick()
            // Matching the label together with hasSetTextAction selects the text field itself
            // rather than a plain text node with the same words.
            rule.onNode(hasSetTextAction() and hasText("Name")).performTextInput("Friday Gig")
            rule.onNode(hasSetTextAction() and hasText("Description (optional)")).performTextInput("Club night")
            rule.onNodeWithText("Create").performClick()
            rule.waitFor { rule.shows("No songs") }
            // The description is checked in the repository, because the list shows only the name
            // and a song count.
            assertEquals("Club night", runBlocking { app.setlistRepository.allSetlists.first() }.single().description)
            rule.onNodeWithText("Friday Gig").performClick()
            rule.onNodeWithContentDescription("Add songs").performClick()
            // The order of the clicks must become the performance order: Harbour Lights first,
            // Hallelujah second.
            for (title in listOf("Harbour Lights", "Hallelujah", "Blue Scales")) rule.onNodeWithText(title, substring = true).performClick()
            rule.onNodeWithText("OK").performClick()
            rule.onNodeWithContentDescription("Start performance").performClick()
            // The header reads position, slash, count, two spaces, then the title.
            rule.waitFor { rule.shows("1/3  Harbour Lights") }
            rule.onNodeWithContentDescription("Next song").performClick()
            rule.waitFor { rule.shows("2/3  Hallelujah") }
            rule.onNodeWithContentDescription("Close performance").performClick()
            rule.onNodeWithContentDescription("Start performance").assertIsDisplayed()
        }
    }

    /**
     * A join link must resolve to MainActivity, and each link asks for confirmation before its key
     * is stored. A declined key leaves the previous one in place, and a link from another host
     * opens no dialog.
     */
    @Test fun joinLinksStoreTheBandKeyAndScheduleSync() {
        freshStart(onboarded = false)
        fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolves the link the way a browser would, which checks that the manifest routes it to
        // MainActivity.
        val handler = context.packageManager.resolveActivity(link("https://norvetra.app/join/K"), 0)?.activityInfo?.name
        assertEquals(MainActivity::class.java.name, handler)

        // Created, not shown: the links are handled before any screen, each once the user confirms its key.
        fun answer(button: Int) = ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        // Only created, never resumed, so onCreate handles the link before any screen is drawn;
        // this link carries its key as a query parameter.
        val controller = Robolectric.buildActivity(MainActivity::class.java, link("https://norvetra.app/join?key=K1")).create()
        rule.waitForIdle()
        // Nothing may be stored until the dialog is answered.
        assertEquals(listOf("", false), syncConfig().let { listOf(it.apiKey, it.enabled) })
        assertEquals("API key: K1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        answer(AlertDialog.BUTTON_POSITIVE)
        rule.waitFor { periodicSync() == WorkInfo.State.ENQUEUED }
        assertEquals(listOf("K1", true), syncConfig().let { listOf(it.apiKey, it.enabled) })
        // newIntent delivers a later link to the same running activity; this link carries its key
        // in the path.
        controller.newIntent(link("https://norvetra.app/join/K2"))
        answer(AlertDialog.BUTTON_NEGATIVE)
        rule.waitForIdle()
        assertEquals("K1", syncConfig().apiKey)
        controller.newIntent(link("https://norvetra.app/join/K3"))
        answer(AlertDialog.BUTTON_POSITIVE)
        rule.waitFor { syncConfig().apiKey == "K3" }
        // Kept to prove that the link from another host below raises no new dialog.
        val asked = ShadowAlertDialog.getLatestAlertDialog()
        controller.newIntent(link("https://example.org/join/K4"))
        rule.waitForIdle()
        assertEquals(asked, ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("K3", syncConfig().apiKey)
        // The controller from buildActivity is not closed by a use block, so the activity is
        // destroyed by hand.
        controller.destroy()
    }

    /**
     * A checkpoint whose setlist no longer exists must be dropped without a dialog. One for an
     * existing setlist must raise a dialog naming it, and Discard must clear it.
     */
    @Test fun anInterruptedPerformanceIsOfferedForResumeOrDiscard() {
        freshStart(onboarded = true)
        val checkpoints = app.performanceStateRepository
        runBlocking { checkpoints.saveCheckpoint("deleted-setlist", 1) }
        launch().use {
            // Frames come from this thread only, so the dialog is composed here, not on the thread
            // that the setlist query resumes on.
            rule.mainClock.autoAdvance = false
            // Each poll advances one frame by hand, because the clock no longer moves on its own.
            fun waitFor(condition: () -> Boolean) = rule.waitFor { rule.mainClock.advanceTimeByFrame(); condition() }
            // A checkpoint whose setlist is gone is dropped without asking.
            waitFor { runBlocking { checkpoints.lastPerformanceState.first() } == null }
            // createSetlist returns the new setlist's id, and the checkpoint points at it.
            runBlocking { checkpoints.saveCheckpoint(app.setlistRepository.createSetlist("Friday gig"), 2) }
            waitFor { rule.shows("Performance interrupted") }
            rule.onNodeWithText("Friday gig", substring = true).assertIsDisplayed()
            rule.onNodeWithText("Resume").assertIsDisplayed()
            rule.onNodeWithText("Discard").performClick()
            // Discard must both clear the stored checkpoint and close the dialog.
            waitFor { runBlocking { checkpoints.lastPerformanceState.first() } == null && !rule.shows("Performance interrupted") }
        }
    }
}
