/*
 * Drives the library home and the import report through a real NavHost under Robolectric. The
 * activity result registry answers file picks with the Uris in picked, and the viewer and Studio
 * routes render only their own route text. Each test starts from a fresh, onboarded app, seeds
 * songs and setlists through the application's repositories, and acts through text and content
 * descriptions. It then checks both the screen and the stored songs. The shared ImportViewModel
 * carries picked files from the library route to the report route, which handles them one at a
 * time and returns to the library when finished.
 */
package com.norvetra.ui.screens.library

import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.material3.Text
import androidx.core.content.FileProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.norvetra.NorveTraApplication
import com.norvetra.answering
import com.norvetra.data.format.GfrDocument
import com.norvetra.data.format.GfrSerializer
import com.norvetra.data.local.entities.SyncStatus
import com.norvetra.data.model.FileType
import com.norvetra.data.song
import com.norvetra.freshStart
import com.norvetra.ui.navigation.ImportReportComposable
import com.norvetra.ui.navigation.LibraryDestination
import com.norvetra.ui.navigation.Screen
import com.norvetra.ui.screens.import_.ImportViewModel
import com.norvetra.waitForText
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The library home and the import report, composed as the nav graph joins them. */
@RunWith(RobolectricTestRunner::class)
class LibraryHomeTest {
    @get:Rule val rule = createComposeRule()
    private val app: NorveTraApplication get() = ApplicationProvider.getApplicationContext()
    /**
     * One instance goes to both destinations, so the report route sees the imports started on the
     * library route.
     */
    private val importViewModel = ImportViewModel()
    /**
     * The picker lambda reads this, so setting it right before the click decides what that pick
     * returns.
     */
    private var picked: List<Uri> = emptyList()
    /**
     * Assigned during composition in showLibrary, so any read before setContent throws.
     */
    private lateinit var nav: NavHostController

    @Before fun freshLibrary() {
        freshStart(onboarded = true)
    }

    /** The viewers and the Studio are bare routes here: these tests only check that they are reached. */
    private fun showLibrary() {
        val picker = answering { picked }
        rule.setContent {
            nav = rememberNavController()
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) {
                NavHost(nav, Screen.Library.route) {
                    composable(Screen.Library.route) { LibraryDestination(nav, importViewModel)(this, it) }
                    composable(Screen.ImportReport.route) { ImportReportComposable(importViewModel, nav)(this, it) }
                    for (route in listOf(Screen.Studio.route, Screen.PdfViewer.route, Screen.ChordProViewer.route)) {
                        composable(route) { Text(route) }
                    }
                }
            }
        }
    }

    /**
     * Reads the current route on the UI thread once composition is idle, polling for up to 10
     * seconds.
     */
    private fun waitForRoute(route: String) = rule.waitUntil(10_000) { rule.runOnIdle { nav.currentDestination?.route } == route }
    /**
     * Takes the first emission of the all-songs flow, blocking the test thread until it arrives.
     */
    private fun songs() = runBlocking { app.songRepository.getAllSongs().first() }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun file(name: String, content: String): Uri {
        // getUriForFile works only for paths under a root configured for the given FileProvider
        // authority, so files are written under cache/exports. Writing the same name again
        // overwrites the content behind the same Uri.
        val file = File(app.cacheDir, "exports/$name").apply { parentFile!!.mkdirs(); writeText(content) }
        return FileProvider.getUriForFile(app, "com.norvetra.fileprovider", file)
    }

    private fun pick(vararg uris: Uri) {
        picked = uris.toList()
        // The Add song menu, then Import From File, launches the picker, which returns picked.
        rule.onNodeWithContentDescription("Add song").performClick()
        click("Import From File")
    }

    @Test fun libraryHomeResolvesSearchesGroupsOpensEditsAndCreates() {
        showLibrary()
        rule.waitForText("Your library is empty")
        runBlocking {
            // The conflict data carries the server's title, and the conflict banner shows that
            // title.
            val conflict = """{"serverTitle":"Autumn Leaves (live)","serverLastModified":0}"""
            app.songRepository.addSong(song("a", "Autumn Leaves", "Kosma").copy(syncStatus = SyncStatus.CONFLICT, syncConflictData = conflict))
            app.songRepository.addSong(song("b", "Blue Bossa", fileType = FileType.CHORDPRO))
            app.setlistRepository.addSongToSetlist(app.setlistRepository.createSetlist("Gig"), "a")
        }
        rule.waitForText("Title: Autumn Leaves (live)")
        // Using the server version should rename the song to the server title and mark it SYNCED.
        click("Use server version")
        rule.waitUntil(10_000) { songs().any { it.title == "Autumn Leaves (live)" && it.syncStatus == SyncStatus.SYNCED } }

        // "zzz" matches no song.
        rule.onNode(hasSetTextAction()).performTextInput("zzz")
        rule.waitForText("No results")
        rule.onNodeWithContentDescription("Clear search").performClick()
        rule.waitForText("Blue Bossa")
        rule.onNode(hasSetTextAction()).performTextReplacement("bossa")
        // Searching "bossa" must filter out the other song.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Autumn Leaves (live)").fetchSemanticsNodes().isEmpty() }
        // Swiping left reveals the row's Edit and Delete actions.
        rule.onNodeWithText("Blue Bossa").performTouchInput { swipeLeft() }
        rule.onNodeWithContentDescription("Edit").performClick()
        // Picks the text field that holds the current title.
        rule.onNode(hasSetTextAction() and hasText("Blue Bossa")).performTextReplacement("Blue Bossa Nova")
        click("Save")
        rule.waitUntil(10_000) { songs().any { it.title == "Blue Bossa Nova" } }
        rule.onNodeWithContentDescription("Clear search").performClick()

        // In the artist grouping, the song without an artist sits under "Unknown artist" and stays
        // hidden until that group is opened.
        click("By Artist")
        rule.waitForText("Unknown artist")
        assertTrue(rule.onAllNodesWithText("Blue Bossa Nova").fetchSemanticsNodes().isEmpty())
        click("Unknown artist")
        rule.waitForText("Blue Bossa Nova")
        // In the folder grouping, "Gig" holds song a, and "Other songs" is expected to hold the
        // song that is in no setlist.
        click("By Folder")
        rule.waitForText("Other songs")
        click("Gig")
        click("Autumn Leaves (live)")
        // Opening song a leads to the PDF viewer route, with the song's id passed as the songId
        // argument.
        waitForRoute(Screen.PdfViewer.route)
        assertEquals("a", nav.currentBackStackEntry!!.arguments!!.getString("songId"))

        rule.runOnIdle { nav.popBackStack() }
        rule.onNodeWithContentDescription("Add song").performClick()
        click("New Song")
        rule.onNode(hasSetTextAction() and hasText("Title")).performTextInput("Fresh Tune")
        click("Create")
        // Create stores a new GFR song, writes its file and opens the Studio with the new song's
        // id.
        waitForRoute(Screen.Studio.route)
        val id = nav.currentBackStackEntry!!.arguments!!.getString("songId")!!
        assertEquals(FileType.GFR, songs().single { it.id == id && it.title == "Fresh Tune" }.fileType)
        assertTrue(app.gfrRepository.fileForSong(id).exists())
    }

    @Test fun deleteConfirmationCountsTheSetlists() {
        runBlocking {
            app.songRepository.addSong(song("a", "Autumn Leaves"))
            repeat(2) { app.setlistRepository.addSongToSetlist(app.setlistRepository.createSetlist("Set $it"), "a") }
        }
        showLibrary()
        rule.waitForText("Autumn Leaves")
        rule.onNodeWithText("Autumn Leaves").performTouchInput { swipeLeft() }
        rule.onNodeWithContentDescription("Delete").performClick()
        // The prompt counts the two setlists that hold the song.
        rule.waitForText("This song is in 2 setlist(s)")
        click("Delete")
        rule.waitForText("Your library is empty")
        assertTrue(songs().isEmpty())
    }

    @Test fun importedTabFilesPassTheReportAndPdfsGoStraightIn() {
        showLibrary()
        pick(
            file("Blue Moon.cho", "{title: Blue Moon}\n{artist: Rodgers}\n[C]Blue moon, you saw me"),
            file("Night.chopro", "{title: Night Train}\n[G]Go"),
            file("Kosma - Autumn Leaves.pdf", "%PDF-1.4"),
        )
        // Only the two ChordPro files go through the report, so the counter runs to 2. The PDF is
        // added without review.
        rule.waitForText("1 / 2")
        rule.waitForText("Title: Blue Moon")
        click("Save")
        rule.waitForText("2 / 2")
        rule.waitForText("Night Train")
        click("Skip")
        waitForRoute(Screen.Library.route)
        rule.waitForText("Blue Moon")
        rule.waitForText("Autumn Leaves")
        val saved = songs().single { it.title == "Blue Moon" }
        // A saved ChordPro import is stored as a GFR song, and its file exists at the stored path.
        assertEquals(listOf(FileType.GFR, true), listOf(saved.fileType, File(saved.fileUri.path!!).exists()))
        // The PDF's artist is expected to come from the "Kosma - " part of its file name.
        assertEquals("Kosma", songs().single { it.title == "Autumn Leaves" }.artist)
        // A skipped file must leave nothing stored.
        assertTrue(songs().none { it.title == "Night Train" })
    }

    @Test fun duplicateImportOffersImportAnywayOrSkip() {
        val moon = file("Blue Moon.cho", "{title: Blue Moon}\n{artist: Rodgers}\n[C]Blue moon")
        val pdf = file("Autumn Leaves.pdf", "%PDF-1.4")
        showLibrary()
        pick(moon)
        rule.waitForText("Title: Blue Moon")
        click("Save")
        waitForRoute(Screen.Library.route)
        // The same Uri is picked again. Import anyway accepts the identical file, and then the
        // second file is flagged for having the same title and artist, and is skipped.
        pick(moon, file("Moon again.cho", "{title: Blue Moon}\n{artist: Rodgers}\n[D]Other words"))
        rule.waitForText("Identical file already in library")
        click("Import anyway")
        rule.waitForText("\"Blue Moon\" by Rodgers already in library")
        click("Skip")
        waitForRoute(Screen.Library.route)
        // Two copies remain: the first save and the one imported anyway.
        assertEquals(2, songs().count { it.title == "Blue Moon" })

        pick(pdf)
        // A PDF is stored without any report step, and picking the same PDF again is refused.
        rule.waitUntil(10_000) { songs().any { it.title == "Autumn Leaves" } }
        pick(pdf)
        rule.waitForText("\"Autumn Leaves\" already imported")
        assertEquals(1, songs().count { it.title == "Autumn Leaves" })
    }

    @Test fun unsupportedAndUnreadableFilesFailWithRetry() {
        showLibrary()
        // The unsupported extension is reported first, and Skip moves on to the unreadable GFR
        // file.
        pick(file("notes.xyz", "?"), file("Draft.gfr", "not json"))
        rule.waitForText("Unsupported file format: .xyz")
        click("Skip")
        rule.waitForText("Failed to read GFR file")
        // Overwrites Draft.gfr with a valid document at the same Uri before the retry.
        file("Draft.gfr", GfrSerializer.serialize(GfrDocument(title = "Draft")))
        click("Retry")
        // Retry starts the batch again from its first file, so the .xyz error shows again.
        rule.waitForText("Unsupported file format: .xyz")
        click("Skip")
        rule.waitForText("Title: Draft")
        click("Save")
        waitForRoute(Screen.Library.route)
        rule.waitForText("Draft")
        // Only the draft is stored, because the unsupported file was skipped twice.
        assertEquals(listOf("Draft"), songs().map { it.title })
    }
}
