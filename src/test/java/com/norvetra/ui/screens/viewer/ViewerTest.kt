/*
 * Runs the PDF, ChordPro and GFR viewer screens under Robolectric inside a small NavHost and
 * checks both what they show and what they write to the app's repositories. Each test starts from
 * freshStart, seeds a song whose file sits under the app's files dir, then calls open. open
 * composes the graph with an activity-result registry that answers file picks from `picked`, then
 * navigates to the viewer route. The PDF tests depend on the two shadows in @Config, which count
 * pages from the file's text and size every page 200 by 300. Stroke, transposition and file Uri
 * changes are read back from the repositories and polled with waitUntil rather than read once.
 */
package com.norvetra.ui.screens.viewer

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.norvetra.NorveTraApplication
import com.norvetra.answering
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
import com.norvetra.data.model.InstrumentRole
import com.norvetra.data.song
import com.norvetra.freshStart
import com.norvetra.ui.navigation.ChordProViewerDestination
import com.norvetra.ui.navigation.GfrViewerDestination
import com.norvetra.ui.navigation.PdfViewerDestination
import com.norvetra.ui.navigation.Screen
import com.norvetra.waitForText
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Robolectric has no PDF engine (pdfium) behind PdfRenderer, nor PdfDocument's writer: this test-only
 * stand-in counts the file's pages and hands out blank 200 x 300 pages; the viewer draws them white.
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    /**
     * Robolectric injects the PdfRenderer being shadowed; openPage passes it to the Page
     * constructor, which takes its renderer as the first argument.
     */
    @RealObject private lateinit var real: PdfRenderer
    /**
     * Stays 0 until __constructor__ has counted the pages.
     */
    private var pages = 0

    @Implementation fun __constructor__(input: ParcelFileDescriptor) {
        // Reads the whole file as text and counts "/Type /Page" entries. The \b stops
        // "/Type/Pages", the page tree node, from matching, so pdf() gives 2 rather than 3.
        pages = Regex("/Type\\s*/Page\\b").findAll(FileInputStream(input.fileDescriptor).readBytes().decodeToString()).count()
    }
    /**
     * The viewer builds its "1 / 2" counter from this value.
     */
    @Implementation fun getPageCount() = pages
    /**
     * Builds a Page through ReflectionHelpers, which ShadowPdfPage turns into a no-op. The index
     * is not range-checked, so any index opens a page.
     */
    @Implementation fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java, ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index),
    )
    @Implementation fun close() = Unit
}

/**
 * Backs the pages that ShadowPdfRenderer.openPage creates. The constructor ignores both arguments,
 * so every index gives a page of the same size.
 */
@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    @Implementation fun __constructor__(renderer: PdfRenderer, index: Int) = Unit
    @Implementation fun getWidth() = 200
    @Implementation fun getHeight() = 300
    /**
     * Leaves the bitmap as the viewer handed it over; only the viewer's own drawing and ink reach
     * the screen.
     */
    @Implementation fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) = Unit
    @Implementation fun close() = Unit
}

/** A document provider whose read permission was taken back. */
class RevokedProvider : ContentProvider() {
    /**
     * Returning true lets Robolectric.setupContentProvider register the provider under its
     * authority.
     */
    override fun onCreate() = true
    /**
     * Every open fails with SecurityException, the failure the viewer must turn into its
     * revoked-access state; the other members answer null or 0.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = throw SecurityException("revoked: $uri")
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** The PDF, ChordPro and GFR viewers, composed as the nav graph joins them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfPage::class])
class ViewerTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Looked up on each use; it is the same application that freshStart resets before each test.
     */
    private val app: NorveTraApplication get() = ApplicationProvider.getApplicationContext()
    /**
     * Assigned only inside setContent, so it is valid only after open has composed; the tests use
     * it from runOnIdle.
     */
    private lateinit var nav: NavHostController
    /**
     * Uri the picker hands back; the revoked-permission test sets it after open and before tapping
     * "Grant permission".
     */
    private var picked: Uri? = null

    @Before fun fresh() {
        // Resets app state with onboarding done before each test, so no test sees another's songs
        // or strokes.
        freshStart(onboarded = true)
    }

    /**
     * Starts the graph at "library" and then navigates, so the viewer sits above "library" on the
     * back stack; the ChordPro test pops back to it.
     */
    private fun open(route: String) {
        val picker = answering { picked }
        rule.setContent {
            nav = rememberNavController()
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) {
                NavHost(nav, "library") {
                    val songId = listOf(navArgument("songId") { type = NavType.StringType })
                    composable("library") { Text("library") }
                    // Each viewer route takes a string songId argument; the PDF and ChordPro
                    // destinations are used as receivers for Content.
                    composable(Screen.PdfViewer.route, songId) { with(PdfViewerDestination(nav)) { Content(it) } }
                    composable(Screen.ChordProViewer.route, songId) { with(ChordProViewerDestination(nav)) { Content(it) } }
                    // The GFR destination is invoked directly with the composable's scope and back
                    // stack entry.
                    composable(Screen.GfrViewer.route, songId) { GfrViewerDestination(nav)(this, it) }
                }
            }
        }
        // Runs after the first composition has settled, so the NavHost graph exists when navigate
        // is called.
        rule.runOnIdle { nav.navigate(route) }
    }

    /**
     * Fails the test if the condition is still false after 10 seconds.
     */
    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(10_000, condition)
    private fun tap(description: String) = rule.onNodeWithContentDescription(description).performClick()
    /** The annotation toolbar scrolls where the palette makes it wider than the screen. */
    private fun tool(description: String) = rule.onNodeWithContentDescription(description).performScrollTo().performClick()
    /**
     * Blocks for the first emission of song "p"'s strokes on a page. Page indices start at 0 while
     * the screen counts from 1, so "2 / 2" is page 1.
     */
    private fun strokes(page: Int) = runBlocking { app.annotationRepository.getAnnotationsForPage("p", page).first() }
    /**
     * The tests compare ids to tell which strokes survived undo, clear or erase.
     */
    private fun strokeIds(page: Int) = strokes(page).map { it.id }

    /**
     * Creates filesDir/songs on first use and replaces any earlier file with the same name.
     */
    private fun file(name: String, content: String) = File(app.filesDir, "songs/$name").apply { parentFile!!.mkdirs(); writeText(content) }

    private fun addSong(id: String, title: String, file: File, type: FileType, artist: String? = null) = runBlocking {
        app.songRepository.addSong(song(id, title, artist, fileUri = Uri.fromFile(file).toString(), fileType = type))
    }

    /**
     * A minimal PDF with a page tree and two page objects; only ShadowPdfRenderer reads it, and it
     * finds 2 pages.
     */
    private fun pdf() = file(
        "Autumn Leaves.pdf",
        "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2>>endobj\n" +
            "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 300]>>endobj\n4 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 300]>>endobj\n" +
            "trailer<</Root 1 0 R>>\n%%EOF\n",
    )

    /**
     * Waits for "1 / 2" so the page count has loaded, then opens the annotation toolbar; "Pen"
     * exists only after "Annotations" is tapped.
     */
    private fun openPdfWithPen() {
        addSong("p", "Autumn Leaves", pdf(), FileType.PDF)
        open(Screen.PdfViewer.createRoute("p"))
        rule.waitForText("1 / 2")
        tap("Annotations")
        tool("Pen")
    }

    /** A horizontal pen stroke (or eraser drag) across the page at [y] of its height. */
    private fun stroke(y: Float, x: Float = 0.2f, toX: Float = 0.8f, toY: Float = y) =
        rule.apply { waitForIdle() }.onNodeWithContentDescription("PDF page").performTouchInput { swipe(Offset(width * x, height * y), Offset(width * toX, height * toY)) }

    /**
     * Ink goes to the page shown when drawn: undo and clear act only on the current page, and the
     * other page keeps its strokes.
     */
    @Test fun pdfPagesTurnAndInkIsKeptPerPage() {
        openPdfWithPen()
        stroke(0.2f)
        // The pen stroke is stored under page index 0.
        waitUntil { strokes(0).size == 1 }
        tap("Next page")
        rule.waitForText("2 / 2")
        // Both strokes drawn on page 1 use the highlighter, so the older one must carry brushType
        // "highlighter".
        tool("Highlighter")
        stroke(0.3f)
        waitUntil { strokes(1).size == 1 }
        stroke(0.6f)
        waitUntil { strokes(1).size == 2 }
        // Takes the lowest id as the first stroke drawn, the one at 0.3 of the height.
        val older = strokes(1).minBy { it.id }
        assertEquals("highlighter", older.brushType)
        // Undo removes the newer stroke at 0.6, leaving only the older id.
        tool("Undo")
        waitUntil { strokeIds(1) == listOf(older.id) }
        tap("Previous page")
        rule.waitForText("1 / 2")
        // Clearing page 0 must leave page 1's remaining stroke untouched, as the last assert
        // checks.
        tool("Clear page")
        waitUntil { strokes(0).isEmpty() }
        assertEquals(listOf(older.id), strokeIds(1))
    }

    @Test fun strokePointsRoundTripAndEraseHitsOnlyTheStrokeUnderTheFinger() {
        val points = listOf(Offset(0.5f, -3.25f), Offset(120f, 7f), Offset(1e4f, 0f))
        // The points include negative, fractional and large values; the three bytes appended after
        // the serialized data must neither add a point nor make decoding fail.
        assertEquals(points, deserializePoints(serializePoints(points) + byteArrayOf(1, 2, 3)))

        openPdfWithPen()
        stroke(0.2f)
        waitUntil { strokes(0).size == 1 }
        stroke(0.7f)
        waitUntil { strokes(0).size == 2 }
        // Sorting by the first point's y puts the stroke at 0.2 first and the one at 0.7 second.
        val (top, bottom) = strokes(0).sortedBy { deserializePoints(it.strokeData).first().y }
        // Points are kept in the page node's pixel space. For a 1000-pixel-tall node, every y of
        // the top stroke must lie within 1 of 200.
        val page = rule.onNodeWithContentDescription("PDF page").fetchSemanticsNode().size
        val drawn = deserializePoints(top.strokeData)
        assertTrue(drawn.size >= 2 && drawn.all { kotlin.math.abs(it.y - page.height * 0.2f) < 1f })
        // The swipe runs from 0.2 to 0.8 of the width, so the stored ends must reach past 0.3 and
        // 0.7.
        assertTrue(drawn.first().x < page.width * 0.3f && drawn.last().x > page.width * 0.7f)

        tool("Eraser")
        // Down through the middle of the top stroke, stopping well short of the bottom one.
        stroke(0.1f, x = 0.5f, toX = 0.5f, toY = 0.35f)
        // Only the bottom stroke's id may remain on page 0.
        waitUntil { strokeIds(0) == listOf(bottom.id) }
    }

    /**
     * Transposing moves every chord and is saved on the song, so reopening the viewer shows the
     * same offset.
     */
    @Test fun chordProShowsChordsOverLyricsAndKeepsItsTransposition() {
        // The file has title and artist directives, a chorus start, two chords over lyrics and a
        // {c:} comment.
        addSong("c", "Blue Moon", file("moon.cho", "{title: Blue Moon}\n{artist: Rodgers}\n{soc}\n[C]Blue [G]moon\n{c: softly}\n"), FileType.CHORDPRO)
        open(Screen.ChordProViewer.createRoute("c"))
        rule.waitForText("Rodgers")
        // The chorus start shows both as "Refrein" and "REFREIN"; each chord segment's lyric is
        // its own node.
        listOf("Refrein", "REFREIN", "Blue ", "moon", "softly").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("C").assertExists()
        tap("Transpose up")
        // One step up turns C into C# and G into G#.
        rule.waitForText("C#")
        rule.onNodeWithText("G#").assertExists()
        // The saved transpositionOffset is polled because the repository is updated after the
        // screen changes.
        waitUntil { runBlocking { app.songRepository.getSongStream("c").first()!!.transpositionOffset } == 1 }

        // Leaves the viewer for "library" and comes back, so the offset shown next must come from
        // the stored song.
        rule.runOnIdle { nav.popBackStack() }
        rule.waitForText("library")
        rule.runOnIdle { nav.navigate(Screen.ChordProViewer.createRoute("c")) }
        rule.waitForText("G#")
        // The offset label shows the sign, as "+1".
        rule.onNodeWithText("+1").assertExists()
    }

    /**
     * Only the track for the chosen instrument role is shown, and a role with no track shows a
     * message instead.
     */
    @Test fun gfrShowsTheTrackForTheSelectedRole() {
        // Bass section: a chord line whose second segment has no chord, a one-note tab on string 1
        // with a slide, an empty block and a comment.
        val bass = GfrSection(
            "s2", SectionType.Chorus,
            listOf(
                GfrContentBlock.ChordLine(listOf(GfrSegment("Am", "hello "), GfrSegment(lyric = "world"))),
                GfrContentBlock.TabLine(listOf(TabMeasure(listOf(TabColumn(mapOf(1 to TabNote(5, Technique.SLIDE))))))),
                GfrContentBlock.Empty,
                GfrContentBlock.Comment("let ring"),
            ),
        )
        val guitar = GfrSection("s1", SectionType.Verse, listOf(GfrContentBlock.ChordLine(listOf(GfrSegment("E", "strum")))))
        val doc = GfrDocument(title = "Night Train", tracks = listOf(GfrTrack("g", "guitar", sections = listOf(guitar)), GfrTrack("b", "bass", sections = listOf(bass))))
        runBlocking {
            app.roleRepository.setRole(InstrumentRole.BASS)
            // gfrRepository.save returns the Uri of the stored document, which becomes the song's
            // fileUri.
            app.songRepository.addSong(song("g", "Night Train", "Kosma", fileUri = app.gfrRepository.save("g", doc).toString(), fileType = FileType.GFR))
        }
        open(Screen.GfrViewer.createRoute("g"))
        // The subtitle joins the song's artist and the app name with a middle dot.
        rule.waitForText("Kosma · NorveTra")
        // With role BASS, string 1 is drawn as G and the slide comes before the fret, giving
        // "G|/5-|"; the unused D string is still drawn.
        listOf("Night Train", "Chorus", "Am", "hello ", "world", "G|/5-|", "D|---|", "let ring").forEach { rule.onNodeWithText(it).assertExists() }
        // The guitar section's lyric must not appear at all.
        assertTrue(rule.onAllNodesWithText("strum").fetchSemanticsNodes().isEmpty())

        // The role is changed while the screen is open, and the screen must follow without
        // reopening.
        runBlocking { app.roleRepository.setRole(InstrumentRole.DRUMS) }
        rule.waitForText("No content for your instrument role.")
    }

    @Test fun aRevokedFilePermissionShowsItsStateUntilTheFileIsGrantedAgain() {
        // Any content Uri under "revoked.docs" now fails to open with SecurityException.
        Robolectric.setupContentProvider(RevokedProvider::class.java, "revoked.docs")
        runBlocking { app.songRepository.addSong(song("c", "Blue Moon", fileUri = "content://revoked.docs/moon.cho", fileType = FileType.CHORDPRO)) }
        open(Screen.ChordProViewer.createRoute("c"))
        rule.waitForText("Access to this file was revoked. Import it again.")
        // Sets the picker's answer before the grant button launches the picker.
        picked = Uri.fromFile(file("moon.cho", "[C]Blue moon"))
        rule.onNodeWithText("Grant permission").performClick()
        rule.waitForText("Blue moon")
        // Granting again also replaces the song's stored fileUri with the picked file.
        assertEquals(picked, runBlocking { app.songRepository.getSongStream("c").first()!!.fileUri })
        rule.onNodeWithText("Back to library").assertDoesNotExist()
    }
}
