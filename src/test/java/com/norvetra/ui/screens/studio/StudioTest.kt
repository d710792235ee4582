/*
 * Drives the Studio editor over GFR song files written by the tests, and also unit-tests its undo
 * stack. open saves a document, adds a song that points at the saved file, and navigates to the
 * Studio; it composes a two-route graph only on its first call. Edits go through the on-screen
 * fields and buttons. saved() reads the file back, so assertions check what the editor wrote to
 * disk and to the song repository. Waits idle Compose and treat a failing read as not done yet,
 * since the file may be half written.
 */
package com.norvetra.ui.screens.studio

import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.norvetra.NorveTraApplication
import com.norvetra.data.format.GfrContentBlock
import com.norvetra.data.format.GfrDocument
import com.norvetra.data.format.GfrSection
import com.norvetra.data.format.GfrSegment
import com.norvetra.data.format.GfrTrack
import com.norvetra.data.format.SectionType
import com.norvetra.data.format.TabColumn
import com.norvetra.data.format.TabMeasure
import com.norvetra.data.format.TabNote
import com.norvetra.data.format.Technique
import com.norvetra.data.model.FileType
import com.norvetra.data.song
import com.norvetra.freshStart
import com.norvetra.ui.navigation.Screen
import com.norvetra.ui.navigation.StudioDestination
import com.norvetra.util.parseBracketLine
import com.norvetra.util.serializeSectionToText
import com.norvetra.waitForText
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Studio, composed as the nav graph joins it, over GFR files the tests write. */
@RunWith(RobolectricTestRunner::class)
class StudioTest {
    /**
     * An activity rule, so the autosave test can press the activity's back dispatcher.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app: NorveTraApplication get() = ApplicationProvider.getApplicationContext()
    private lateinit var nav: NavHostController

    @Before fun fresh() {
        freshStart(onboarded = true)
    }

    /**
     * Builds a Verse section with id v; each line is parsed from bracket notation into a chord
     * line.
     */
    private fun verse(vararg lines: String) =
        GfrSection("v", SectionType.Verse, lines.map { GfrContentBlock.ChordLine(parseBracketLine(it)) })

    /** Writes [doc] as song [id]'s GFR file, adds the song and opens it in the Studio. */
    private fun open(doc: GfrDocument, id: String = "s") {
        runBlocking {
            app.gfrRepository.saveToFile(id, doc)
            // The song row starts with the title Old title, so the details test can see the edited
            // title reach the song repository.
            app.songRepository.addSong(song(id, "Old title", fileUri = Uri.fromFile(app.gfrRepository.fileForSong(id)).toString(), fileType = FileType.GFR))
        }
        // Composes only on the first call. A second open in the same test reuses the graph and
        // only navigates.
        if (!::nav.isInitialized) rule.setContent {
            nav = rememberNavController()
            NavHost(nav, "library") {
                composable("library") { Text("library") }
                // The Studio route takes songId as a string argument.
                composable(Screen.Studio.route, listOf(navArgument("songId") { type = NavType.StringType })) { StudioDestination(nav)(this, it) }
            }
        }
        rule.runOnIdle { nav.navigate(Screen.Studio.createRoute(id)) }
        // Edit appears once the Studio has loaded the document.
        rule.waitForText("Edit")
    }

    /** Idles the main looper between checks (the view model resumes there); a file read mid-write counts as false. */
    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); runCatching(condition).getOrDefault(false) }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun scrollClick(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun tap(description: String) = rule.onNodeWithContentDescription(description).performClick()
    private fun button(description: String) = rule.onNodeWithContentDescription(description).performScrollTo().performClick()
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo()
    /**
     * Takes the section editor as the sixth editable node, which relies on the fields before it
     * keeping their order.
     */
    private fun sectionField() = rule.onAllNodes(hasSetTextAction())[5].performScrollTo()
    private fun saved(id: String = "s") = runBlocking { app.gfrRepository.loadFromFile(app.gfrRepository.fileForSong(id)) }
    /**
     * Returns the sections of the single track and fails if the file holds more than one track.
     */
    private fun sections() = saved().tracks.single().sections
    /** Types a title and waits until the title bar shows it too: the edited state has reached the screen. */
    private fun retitle(title: String) {
        field("Title").performTextReplacement(title)
        // Two nodes must show the title: the field and the title bar.
        waitUntil { rule.onAllNodesWithText(title).fetchSemanticsNodes().size == 2 }
    }
    /**
     * Moves the main looper clock by whole seconds, firing delayed work such as the autosave
     * timer.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test fun opensTheSongsFileWithEditAndPreviewAndANewSongGetsAGuitarVerse() {
        // One measure with one column: fret 5 with a slide on string 1, which the guitar grid puts
        // on its top row.
        val tab = GfrContentBlock.TabLine(listOf(TabMeasure(listOf(TabColumn(mapOf(1 to TabNote(5, Technique.SLIDE)))))))
        val chorus = GfrSection("c", SectionType.Chorus, listOf(tab))
        open(GfrDocument(title = "Night Train", tracks = listOf(GfrTrack("g", "guitar", sections = listOf(verse("[G]Hello [C]world"), chorus)))))
        // 1 / 2 is the section counter, and the editor shows the verse's bracket source.
        listOf("Night Train", "1 / 2", "Verse", "[G]Hello [C]world").forEach { rule.waitForText(it) }

        click("Preview")
        // Preview draws chords apart from lyrics, so the lyric pieces appear as separate texts;
        // the tab line renders as e|/5-|.
        listOf("Hello ", "world", "Chorus", "e|/5-|").forEach { rule.waitForText(it) }
        rule.onNodeWithText("[G]Hello [C]world").assertDoesNotExist()

        // A new song's file holds only its title, as the library writes it.
        rule.runOnIdle { nav.popBackStack() }
        // This open only navigates, since the graph is already composed.
        open(GfrDocument(title = "Fresh"), "n")
        listOf("Fresh", "1 / 1", "Verse").forEach { rule.waitForText(it) }
        // With no tracks in the file, the editor starts with a guitar track holding one verse.
        rule.onNodeWithText("Guitar (6 strings)").assertIsSelected()
    }

    @Test fun bracketTextReachesTheDocumentWithItsChordsHighlightedAndRoundTrips() {
        open(GfrDocument(title = "T", tracks = listOf(GfrTrack("g", "guitar", sections = listOf(verse("[G]Hello"))))))
        val text = "Oh [Am]hi [F#m7]there\n[C]end"
        // Two lines, the first of which starts with lyrics before any chord.
        sectionField().performTextReplacement(text)
        tap("Save")
        // Two blocks, one per line, are the sign that the save reached the file.
        waitUntil { sections().single().blocks.size == 2 }
        val section = sections().single()
        assertEquals(
            listOf(listOf(GfrSegment(null, "Oh "), GfrSegment("Am", "hi "), GfrSegment("F#m7", "there")), listOf(GfrSegment("C", "end"))),
            section.blocks.map { (it as GfrContentBlock.ChordLine).segments },
        )
        // Serializing the saved section gives back exactly the typed text.
        assertEquals(text, serializeSectionToText(section))
        // The field styles the chords (bold, primary colour); the lyrics stay plain.
        val layouts = mutableListOf<TextLayoutResult>()
        // This semantics action fills the list with the field's current text layout.
        rule.onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        val shown = layouts.single().layoutInput.text
        // Each span covers one chord with its brackets, in text order, and no span touches the
        // lyrics.
        assertEquals(listOf("[Am]", "[F#m7]", "[C]"), shown.spanStyles.map { shown.text.substring(it.start, it.end) })
    }

    @Test fun sectionsAreAddedByTypeMovedBetweenAndRemoved() {
        open(GfrDocument(title = "T", tracks = listOf(GfrTrack("g", "guitar", sections = listOf(verse("[G]a"))))))
        button("Add section")
        rule.waitForText("Choose section type")
        // The new section goes after the current one and becomes the current section.
        click("Chorus")
        listOf("2 / 2", "Chorus").forEach { rule.waitForText(it) }
        button("Previous")
        listOf("1 / 2", "[G]a").forEach { rule.waitForText(it) }
        button("Next")
        rule.waitForText("2 / 2")
        tap("Save")
        // The saved order is verse, then chorus.
        waitUntil { sections().map { it.type } == listOf(SectionType.Verse, SectionType.Chorus) }
        button("Previous")
        rule.waitForText("1 / 2")
        // Removes the current section, which is the verse.
        button("Remove section")
        rule.waitForText("1 / 1")
        tap("Save")
        waitUntil { sections().map { it.type } == listOf(SectionType.Chorus) }
    }

    @Test fun detailsAreSavedToTheFileAndTitleArtistBpmToTheSong() {
        open(GfrDocument(title = "Draft", tracks = listOf(GfrTrack("g", "guitar", sections = listOf(verse("[G]a"))))))
        field("Title").performTextReplacement("Blue Train")
        field("Artist").performTextReplacement("Coltrane")
        field("Key").performTextReplacement("Eb")
        field("BPM").performTextReplacement("126")
        field("Capo").performTextReplacement("3")
        tap("Save")
        // Capo is the last field filled in, so waiting on it waits for the whole write.
        waitUntil { saved().capo == 3 }
        with(saved()) { assertEquals(listOf("Blue Train", "Coltrane", "Eb", 126), listOf(title, artist, key, bpm)) }
        // The song row is updated apart from the file, so it gets its own wait.
        waitUntil { runBlocking { app.songRepository.getSongStream("s").first()!!.bpmTempo } == 126 }
        val song = runBlocking { app.songRepository.getSongStream("s").first()!! }
        assertEquals(listOf("Blue Train", "Coltrane"), listOf(song.title, song.artist))
    }

    @Test fun transposeUndoAndRedoIncludingTextNotYetSnapshotted() {
        open(GfrDocument(title = "T", tracks = listOf(GfrTrack("g", "guitar", sections = listOf(verse("[G]Hello"))))))
        button("Move up")
        button("Move up")
        // G raised two semitones becomes G#, then A, and the label shows the total shift.
        listOf("[A]Hello", "+2 semitones").forEach { rule.waitForText(it) }
        tap("Undo")
        // Each undo steps back one transpose.
        rule.waitForText("[G#]Hello")
        tap("Undo")
        rule.waitForText("[G]Hello")
        tap("Redo")
        rule.waitForText("[G#]Hello")

        // Typed text waiting for its undo snapshot is transposed too, and undo brings it back as typed.
        sectionField().performTextReplacement("[C]new")
        // Move down shifts C a semitone to B, applying to text that has no snapshot yet.
        button("Move down")
        rule.waitForText("[B]new")
        // Runs two seconds of delayed main-looper work before undoing.
        idle(2)
        tap("Undo")
        rule.waitForText("[C]new")
        tap("Undo")
        rule.waitForText("[G#]Hello")
    }

    @Test fun undoStackKeepsItsOrderAndTheNewest50() {
        val stack = UndoStack(maxSize = 50)
        val docs = (0 until 60).map { GfrDocument(title = "$it") }
        // Sixty pushes, titled 0 to 59. Only the newest 50, titled 10 to 59, are kept, with 59 as
        // the current state.
        docs.forEach(stack::push)
        // Undoes until undo returns null, collecting the titles.
        val undone = generateSequence { stack.undo() }.map { it.title }.toList()
        // That is 49 steps, from 58 back to 10. 10 is the oldest state kept, so nothing lies below
        // it.
        assertEquals((58 downTo 10).map { "$it" }, undone)
        assertFalse(stack.canUndo)
        // Redo from 10 returns 11.
        assertEquals("11", stack.redo()!!.title)
        stack.push(GfrDocument(title = "new"))
        // A push made after an undo drops the redo entries.
        assertFalse(stack.canRedo)
        // Undo from new returns 11, the state it was pushed over.
        assertEquals("11", stack.undo()!!.title)
    }

    @Test fun tabGridTakesFretsAndTechniquesAddsBlocksAndBarsAndSwitchesToBass() {
        open(GfrDocument(title = "T", tracks = listOf(GfrTrack("g", "guitar", sections = listOf(verse("[G]a"))))))
        scrollClick("Add tab block")
        rule.waitForText("Add measure")
        // A new tab block has one measure of one column across six strings, giving six empty cells
        // shown as -.
        assertEquals(6, rule.onAllNodesWithText("-").fetchSemanticsNodes().size)
        // The first cell belongs to string 1.
        rule.onAllNodesWithText("-")[0].performClick()
        rule.waitForText("Fret (0–24)")
        val fret = rule.onNode(hasSetTextAction() and hasText("Fret (0–24)"))
        fret.performTextReplacement("25")
        // 25 is outside the fret range, so OK stays disabled.
        rule.onNodeWithText("OK").assertIsNotEnabled()
        fret.performTextReplacement("7")
        click("OK")
        rule.waitForText("7")
        rule.onNodeWithText("7").performTouchInput { longClick() }
        rule.waitForText("Assign technique")
        click("Hammer-on")
        // A long press opens the technique menu, and a hammer-on shows as h before the fret.
        rule.waitForText("h7")
        scrollClick("Add measure")
        // The new measure adds four columns of six cells: 6 + 24 - 1 filled cell = 29.
        waitUntil { rule.onAllNodesWithText("-").fetchSemanticsNodes().size == 6 * 5 - 1 }
        // The icon-only button after the first measure gives that measure one more column.
        rule.onAllNodes(hasClickAction() and SemanticsMatcher("icon only") {
            SemanticsProperties.Role in it.config && SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
        })[0]
            .performScrollTo().performClick()
        // The first measure now has two columns: 12 + 24 - 1 = 35.
        waitUntil { rule.onAllNodesWithText("-").fetchSemanticsNodes().size == 6 * 6 - 1 }

        scrollClick("Bass (4 strings)")
        // Bass keeps the columns with four strings: 8 + 16 - 1 = 23, and the note on string 1
        // stays.
        waitUntil { rule.onAllNodesWithText("-").fetchSemanticsNodes().size == 4 * 6 - 1 }
        // No B string label is shown any more.
        rule.onNodeWithText("B").assertDoesNotExist()
        // Undo and redo take the string count with the role.
        tap("Undo")
        waitUntil { rule.onAllNodesWithText("-").fetchSemanticsNodes().size == 6 * 6 - 1 }
        rule.onNodeWithText("Guitar (6 strings)").assertIsSelected()
        tap("Redo")
        waitUntil { rule.onAllNodesWithText("-").fetchSemanticsNodes().size == 4 * 6 - 1 }
        tap("Save")
        waitUntil { saved().tracks.single().role == "bass" }
        val tab = sections().single().blocks.filterIsInstance<GfrContentBlock.TabLine>().single()
        // The column counts, 2 and 4, match the grid.
        assertEquals(listOf(2, 4), tab.measures.map { it.columns.size })
        // The notes map keys strings from 1, so [1] is the top string, where the fret was entered.
        assertEquals(TabNote(7, Technique.HAMMER_ON), tab.measures[0].columns[0].notes[1])
    }

    @Test fun editsAutosaveAndLeavingWithUnsavedChangesAsksToSaveOrDiscard() {
        open(GfrDocument(title = "Draft", tracks = listOf(GfrTrack("g", "guitar", sections = listOf(verse("[G]a"))))))
        retitle("Autosaved")
        // Four seconds on the looper clock let the autosave write the new title.
        idle(4)
        waitUntil { saved().title == "Autosaved" }

        // Discard writes back the last saved document.
        retitle("Dropped")
        // Presses the system back through the activity; the Studio intercepts it while there are
        // unsaved changes.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForText("Unsaved changes")
        click("Discard")
        rule.waitForText("library")
        // Discard leaves the file at the last save, not at the dropped title.
        waitUntil { saved().title == "Autosaved" }

        // Reopens the same song on the existing graph.
        rule.runOnIdle { nav.navigate(Screen.Studio.createRoute("s")) }
        rule.waitForText("Autosaved")
        retitle("Kept")
        // Back here is the toolbar icon; the dialog's Save button below is matched by its text.
        tap("Back")
        click("Save")
        rule.waitForText("library")
        // Read without waiting, so saving from the dialog must have finished before the library
        // was shown.
        assertEquals("Kept", saved().title)
    }
}
