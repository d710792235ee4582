package com.norvetra.ui.screens.setlist

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.norvetra.NorveTraApplication
import com.norvetra.answering
import com.norvetra.data.model.FileType
import com.norvetra.data.song
import com.norvetra.freshStart
import com.norvetra.ui.navigation.SetlistListDestination
import com.norvetra.ui.navigation.Screen
import com.norvetra.ui.navigation.SetlistEditorDestination
import com.norvetra.waitForText
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The setlist list and editor, composed as the nav graph joins them. */
@RunWith(RobolectricTestRunner::class)
class SetlistScreensTest {
    @get:Rule val rule = createComposeRule()
    private val app: NorveTraApplication get() = ApplicationProvider.getApplicationContext()
    /**
     * The URI the fake picker hands back; pick sets it before tapping Import.
     */
    private var picked: Uri? = null
    private lateinit var nav: NavHostController

    @Before fun freshLibrary() {
        freshStart(onboarded = true)
        runBlocking {
            // Bravo alone is ChordPro, so opening it reaches the ChordPro viewer route.
            listOf("a" to "Alpha", "b" to "Bravo", "c" to "Charlie", "d" to "Delta", "e" to "Echo").forEach { (id, title) ->
                app.songRepository.addSong(song(id, title, fileType = if (id == "b") FileType.CHORDPRO else FileType.PDF))
            }
        }
    }

    /** The viewer is a bare route here: these tests only check that it is reached. */
    private fun showSetlists() {
        // The lambda reads picked each time it runs, not when showSetlists is called.
        val picker = answering { picked }
        rule.setContent {
            nav = rememberNavController()
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) {
                NavHost(nav, Screen.SetlistList.route) {
                    composable(Screen.SetlistList.route) { SetlistListDestination(nav)(this, it) }
                    // setlistId is declared as a string argument, which the tests read back from
                    // the back stack.
                    composable(Screen.SetlistEditor.route, arguments = listOf(navArgument("setlistId") { type = NavType.StringType })) {
                        with(SetlistEditorDestination(nav)) { Content(it) }
                    }
                    composable(Screen.ChordProViewer.route) { Text(Screen.ChordProViewer.route) }
                }
            }
        }
    }

    /**
     * Creates the setlist, then appends the given song ids in order, and returns the setlist's id.
     */
    private fun setlist(name: String, vararg songIds: String) = runBlocking {
        app.setlistRepository.createSetlist(name).also { id -> songIds.forEach { app.setlistRepository.addSongToSetlist(id, it) } }
    }
    private fun openEditor(id: String) {
        showSetlists()
        // Navigating in runOnIdle waits for the first composition, which is where nav is assigned.
        rule.runOnIdle { nav.navigate(Screen.SetlistEditor.createRoute(id)) }
    }
    /**
     * Reads one emission; the !! throws if the setlist no longer exists.
     */
    private fun saved(id: String) = runBlocking { app.setlistRepository.getSetlistWithSongs(id).first()!! }
    private fun waitGone(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Indexes "More options" buttons in tree order; index 0 is the first row shown.
     */
    private fun options(index: Int) = rule.onAllNodesWithContentDescription("More options")[index].performClick()

    private fun pick(json: String) {
        // The file goes under cacheDir/exports so the app's FileProvider authority can serve it as
        // a content URI.
        val file = File(app.cacheDir, "exports/shared.gfr").apply { parentFile!!.mkdirs(); writeText(json) }
        picked = FileProvider.getUriForFile(app, "com.norvetra.fileprovider", file)
        rule.onNodeWithContentDescription("Import setlist").performClick()
    }

    /** MainActivityTest creates a setlist through the dialog. */
    @Test fun listCountsDuplicatesDeletesAndOpens() {
        showSetlists()
        rule.waitForText("Create a setlist to plan your next gig.")
        // Made after the list is composed, so the empty text must give way to the new row live.
        val id = setlist("Gig")
        rule.waitForText("No songs")
        runBlocking { listOf("a", "b", "c", "d").forEach { app.setlistRepository.addSongToSetlist(id, it) } }
        rule.waitForText("4 songs")
        // Four songs are added, but the preview lists only the first three titles.
        rule.waitForText("Alpha, Bravo, Charlie")

        options(0)
        click("Duplicate")
        rule.waitForText("Gig (kopie)")
        options(0)
        click("Delete")
        rule.waitForText("This setlist will be deleted.")
        click("Delete")
        // Delete asks for confirmation, so it is tapped twice. One row remaining means one "More
        // options" button.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("More options").fetchSemanticsNodes().size == 1 }

        // Which row survived is not fixed here, so its name and id are read from the repository.
        val left = runBlocking { app.setlistRepository.allSetlists.first().single() }
        click(left.name)
        rule.waitUntil(10_000) { rule.runOnIdle { nav.currentBackStackEntry?.arguments?.getString("setlistId") } == left.id }
    }

    @Test fun shareStartsTheChooserOnceWithTheExportFile() {
        val id = setlist("Friday Gig", "a", "b")
        showSetlists()
        rule.waitForText("2 songs")
        options(0)
        click("Share setlist")
        // peekNextStartedActivity only looks; nextStartedActivity below then takes the chooser, so
        // the final assertNull sees only a second start.
        rule.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val stream = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared stream is a FileProvider content URI named after the setlist.
        assertEquals(listOf("content", "com.norvetra.fileprovider", "Friday Gig.gfr"), listOf(stream.scheme, stream.authority, stream.lastPathSegment))
        val export = app.contentResolver.openInputStream(stream)!!.use { it.reader().readText() }
        assertTrue("\"setlistName\":\"Friday Gig\"" in export)

        // The cleared intent doesn't start again when the list comes back.
        click("Friday Gig")
        rule.waitUntil(10_000) { rule.runOnIdle { nav.currentBackStackEntry?.arguments?.getString("setlistId") } == id }
        // Popping back recomposes the list, which must not start the chooser again.
        rule.runOnIdle { nav.popBackStack() }
        rule.waitForText("2 songs")
        rule.waitForIdle()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun importRefusesANewerExportThenPreviewsAPartlyMatchingOne() {
        showSetlists()
        // An export with version 2 must be refused with a message naming the supported maximum.
        pick("""{"version":2,"exportedAt":0,"setlistName":"Future","songs":[],"songEntries":[]}""")
        rule.waitForText("Export versie 2 wordt niet ondersteund (max 1)")
        // Advancing the compose clock 10 s lets the message time out.
        rule.mainClock.advanceTimeBy(10_000)
        waitGone("Export versie 2 wordt niet ondersteund (max 1)")

        // "a" matches by id, "x" by the file name of "c", and "Zulu" is nowhere.
        pick("""{"exportedAt":0,"setlistName":"Shared","songs":[{"songId":"x","sortOrder":0,"bpmOverride":99},{"songId":"z","sortOrder":1},{"songId":"a","sortOrder":2}],
            "songEntries":[{"id":"a","title":"Alpha","fileType":"PDF","fileName":"a.pdf"},{"id":"x","title":"Charlie","fileType":"PDF","fileName":"C.pdf"},
            {"id":"z","title":"Zulu","fileType":"PDF","fileName":"zulu.pdf"}]}""")
        rule.waitForText("Import \"Shared\"")
        rule.waitForText("2 songs found in your library")
        rule.waitForText("1 song is missing")
        rule.waitForText("Zulu")
        click("Import")
        waitGone("Zulu")
        rule.waitForText("Charlie")
        val imported = saved(runBlocking { app.setlistRepository.allSetlists.first().single() }.id)
        // Songs follow sortOrder: x (matched to c) then a, and the missing z is dropped. The
        // bpmOverride of 99 moves to c's id.
        assertEquals(listOf("c", "a"), imported.songs.map { it.id })
        assertEquals(mapOf("c" to 99), imported.bpmOverrides)
    }

    @Test fun editorRenamesAddsSongsAndOpensThem() {
        val id = setlist("Gig")
        openEditor(id)
        rule.waitForText("This setlist is empty")
        rule.onNodeWithContentDescription("Add songs").performClick()
        // Each tap waits for the song to be saved before the next, so the order of the two adds is
        // fixed.
        listOf("Alpha", "Bravo").forEach { click(it); rule.waitUntil(10_000) { saved(id).songs.any { s -> s.title == it } } }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("In setlist").fetchSemanticsNodes().size == 2 }
        click("OK")
        waitGone("In setlist")

        rule.onNodeWithContentDescription("Rename").performClick()
        // The rename dialog has the only text field on screen.
        rule.onNode(hasSetTextAction()).performTextReplacement("Big Gig")
        click("Save")
        rule.waitForText("Big Gig")
        assertEquals("Big Gig", saved(id).name)

        // Bravo's title is merged into its row's semantics, so the unmerged tree is needed to find
        // it.
        rule.onNodeWithText("Bravo", useUnmergedTree = true).performClick()
        rule.waitUntil(10_000) { rule.runOnIdle { nav.currentDestination?.route } == Screen.ChordProViewer.route }
        assertEquals("b", nav.currentBackStackEntry!!.arguments!!.getString("songId"))
    }

    @Test fun bpmOverrideTakesTwentyToThreeHundredAndClearsWhenEmpty() {
        val id = setlist("Gig", "a")
        openEditor(id)
        click("No BPM")
        // 19 is below the range, so Save keeps the dialog open with the error.
        rule.onNode(hasSetTextAction()).performTextInput("19")
        click("Save")
        rule.waitForText("Enter a BPM between 20 and 300.")
        rule.onNode(hasSetTextAction()).performTextReplacement("300")
        click("Save")
        rule.waitForText("300 BPM")
        assertEquals(mapOf("a" to 300), saved(id).bpmOverrides)
        click("300 BPM")
        // An empty field removes the override instead of storing one.
        rule.onNode(hasSetTextAction()).performTextReplacement("")
        click("Save")
        rule.waitForText("No BPM")
        assertEquals(emptyMap<String, Int>(), saved(id).bpmOverrides)
    }

    @Test fun reorderStopsAtTheEndsAndKeepsOrderAfterRemovals() {
        val id = setlist("Gig", "a", "b", "c", "d", "e")
        openEditor(id)
        rule.waitForText("Alpha")
        listOf("Alpha", "Bravo").forEach {
            // Deleting the first row twice removes Alpha then Bravo, leaving c, d, e.
            rule.onAllNodesWithContentDescription("Delete")[0].performClick()
            waitGone(it)
        }
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Move up").fetchSemanticsNodes().size == 3 }
        // The first row cannot move up and the last cannot move down.
        rule.onAllNodesWithContentDescription("Move up")[0].assertIsNotEnabled()
        rule.onAllNodesWithContentDescription("Move down")[2].assertIsNotEnabled()
        // Moving the third row (e) up swaps it with d, giving c, e, d.
        rule.onAllNodesWithContentDescription("Move up")[2].performClick()
        rule.waitUntil(10_000) { saved(id).songs.map { it.id } == listOf("c", "e", "d") }
    }
}
