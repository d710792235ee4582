/*
 * Launches the real activities at a 1280 by 800 dp landscape configuration, where the app uses its
 * tablet layout: a library beside a detail pane, switched by selectable tabs. The tests cover
 * opening songs in the detail pane with the GFR section navigator, moving between tabs, and the XR
 * display's theme. Each test first resets to an onboarded state, seeds data through the app's
 * repositories, and passes the splash before checking anything.
 */
package com.norvetra.ui.screens.main

import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import com.norvetra.MainActivity
import com.norvetra.app
import com.norvetra.data.format.GfrDocument
import com.norvetra.data.format.GfrSection
import com.norvetra.data.format.GfrTrack
import com.norvetra.data.format.SectionType
import com.norvetra.data.model.FileType
import com.norvetra.data.model.InstrumentRole
import com.norvetra.data.song
import com.norvetra.freshStart
import com.norvetra.passSplash
import com.norvetra.shows
import com.norvetra.ui.theme.HighContrastColorScheme
import com.norvetra.waitFor
import com.norvetra.xr.ProjectedActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/** The tablet layout that the app chooses at an expanded width, and the XR display's activity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
@LazyApplication(LazyApplication.LazyLoad.ON)
class TabletAndXrTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Matches only a selectable node with that text, so a tab is not confused with the same words
     * shown elsewhere.
     */
    private fun tab(name: String) = rule.onNode(hasText(name) and isSelectable()).performClick()
    /**
     * Limited to nodes inside the navigator, so section names shown in the song body do not match.
     */
    private fun navigatorItem(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(hasContentDescription("Section navigator")))

    private fun launchTablet() = ActivityScenario.launch(MainActivity::class.java).also {
        rule.passSplash()
        // The empty detail pane's placeholder shows that the two-pane layout was chosen.
        rule.waitFor { rule.shows("Select a song to view it here.") }
    }

    @Test fun theRailsLibraryOpensSongsInTheDetailPaneWithTheGfrSectionNavigator() {
        freshStart(onboarded = true)
        runBlocking {
            // A plain ChordPro file has no GFR sections, so the navigator must not appear for it.
            val cho = File(app.filesDir, "moon.cho").apply { writeText("{title: Moon Song}\n[C]Blue moon") }
            app.songRepository.addSong(song("c", "Moon Song", fileUri = Uri.fromFile(cho).toString(), fileType = FileType.CHORDPRO))
            // The guitar track has three sections, including a custom Coda, and the bass track has
            // only Intro.
            val sections = listOf(GfrSection("s1", SectionType.Verse), GfrSection("s2", SectionType.Chorus), GfrSection("s3", SectionType.Custom("Coda")))
            val bass = GfrTrack("b", "bass", sections = listOf(GfrSection("b1", SectionType.Intro)))
            val doc = GfrDocument(title = "Night Train", tracks = listOf(GfrTrack("g", "guitar", sections = sections), bass))
            // The guitar role makes the guitar track the one shown.
            app.roleRepository.setRole(InstrumentRole.GUITAR)
            app.songRepository.addSong(song("g", "Night Train", fileUri = app.gfrRepository.save("g", doc).toString(), fileType = FileType.GFR))
        }
        launchTablet().use {
            rule.waitFor { rule.shows("Moon Song") && rule.shows("Night Train") }
            rule.onNodeWithText("Moon Song").performClick()
            rule.waitFor { rule.shows("Blue moon") }
            assertTrue(rule.onAllNodes(hasContentDescription("Section navigator")).fetchSemanticsNodes().isEmpty())

            rule.onNodeWithText("Night Train").performClick()
            // Waits until the last section, Coda, appears in the navigator.
            rule.waitFor { rule.onAllNodes(hasText("Coda") and hasAnyAncestor(hasContentDescription("Section navigator"))).fetchSemanticsNodes().isNotEmpty() }
            // The first section starts selected, and the selection then follows clicks.
            navigatorItem("Verse").assertIsSelected()
            navigatorItem("Chorus").assertIsNotSelected().performClick()
            navigatorItem("Chorus").assertIsSelected()
            navigatorItem("Verse").assertIsNotSelected()
            // The bass player's track has one section: the navigator starts again at it.
            navigatorItem("Coda").performClick()
            // Coda was selected just before this role change, so Intro being selected afterwards
            // shows that the selection was reset.
            runBlocking { app.roleRepository.setRole(InstrumentRole.BASS) }
            rule.waitFor { rule.onAllNodes(hasText("Intro") and hasAnyAncestor(hasContentDescription("Section navigator"))).fetchSemanticsNodes().isNotEmpty() }
            navigatorItem("Intro").assertIsSelected()
        }
    }

    @Test fun tabletTabsShowTheirScreens() {
        freshStart(onboarded = true)
        launchTablet().use {
            tab("Setlists")
            // Each wait also requires the previous tab's text to be gone, so one screen replaces
            // another instead of both showing.
            rule.waitFor { rule.shows("No setlists yet") && !rule.shows("Your library is empty") }
            tab("Settings")
            rule.waitFor { rule.shows("XR mode") && !rule.shows("No setlists yet") }
            tab("Library")
            rule.waitFor { rule.shows("Your library is empty") && !rule.shows("XR mode") }
            tab("Setlists")
            rule.waitFor { rule.shows("No setlists yet") }
        }
    }

    @Test fun theXrDisplayShowsTheRootUiUnderTheXrTheme() {
        freshStart(onboarded = true)
        // XR mode is switched on before ProjectedActivity launches.
        runBlocking { app.displayPreferencesManager.setXrMode(true) }
        ActivityScenario.launch(ProjectedActivity::class.java).use {
            // Reads the title's color from the text layout that the GetTextLayoutResult semantics
            // action fills in.
            fun titleColor() = mutableListOf<TextLayoutResult>().also {
                rule.onNodeWithText("NorveTra").fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(it)
            }.single().layoutInput.style.color
            // Passes only once the placeholder shows and the title is drawn in the high-contrast
            // scheme's onSurface color.
            rule.waitFor { rule.shows("Select a song to view it here.") && titleColor() == HighContrastColorScheme.onSurface }
        }
    }
}
