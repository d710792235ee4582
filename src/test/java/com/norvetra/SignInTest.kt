/*
 * Tests the login, sign-up, band and band-selector screens through NorveTraNavGraph hosted in a
 * bare ComponentActivity, which bypasses MainActivity's splash and onboarding. Each test instance
 * starts a SyncServerStub that accepts one key. setUp points the sync DataStore's server URL at it
 * after freshStart has cleared the stores, and tearDown stops it. The NavHostController created
 * during composition is kept so tests can read the current route. Outcomes are judged by route,
 * screen text, and the application's authManager and bandRepository.
 */
package com.norvetra

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import com.norvetra.data.context
import com.norvetra.data.remote.AuthMethod
import com.norvetra.data.remote.FetchBandsResult
import com.norvetra.data.remote.NorveTraApiClient
import com.norvetra.data.remote.api.AuthApi
import com.norvetra.data.remote.api.BandDto
import com.norvetra.data.sync.syncDataStore
import com.norvetra.stub.server.SyncServerStub
import com.norvetra.ui.navigation.NorveTraNavGraph
import com.norvetra.ui.navigation.Screen
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/** Sign-in and bands through the app's nav graph, against the sync server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
@LazyApplication(LazyApplication.LazyLoad.ON)
class SignInTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * JUnit creates a new instance for each test, so every test gets its own server with no bands
     * left over from another.
     */
    private val server = SyncServerStub(setOf("band-key")).start()
    private lateinit var nav: NavHostController

    @Before fun setUp() {
        freshStart(onboarded = true)
        // Must run after freshStart, which clears this store; the URL is written under its raw key
        // so the app's requests go to this server.
        runBlocking { context.syncDataStore.edit { it[stringPreferencesKey("sync_server_url")] = server.url } }
    }

    @After fun tearDown() = server.stop()

    /**
     * Requiring a click action picks the button even where the same words could also appear on a
     * non-clickable node.
     */
    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction())

    private fun showGraph() {
        // nav is assigned inside composition, so it can be read only after the content has
        // composed, which waitForIdle ensures.
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { nav = rememberNavController(); NorveTraNavGraph(nav) } }
        rule.waitForIdle()
    }

    private fun assertGoesToTheLibrary(action: () -> Unit) {
        action()
        // Reaching the library can follow a network round trip, so the route is polled instead of
        // read once.
        rule.waitFor { nav.currentDestination?.route == Screen.Library.route }
    }

    @Test fun withoutAnAccountTheStartIsLoginWhichGoesOnToTheLibrary() {
        showGraph()
        assertEquals(Screen.Login.route, nav.currentDestination?.route)
        assertGoesToTheLibrary { button("Continue with API key").performClick() }
    }

    @Test fun aSignedInUserStartsOnTheLibrary() {
        // A saved session alone must make the graph start on the library.
        app.authManager.saveSession("token", "Ann", "ann@example.org")
        showGraph()
        assertEquals(Screen.Library.route, nav.currentDestination?.route)
    }

    /**
     * Sign-up must save a session and, with no band yet, show the empty-band message. Creating a
     * band must then make the user its owner and make it the active band.
     */
    @Test fun signUpByEmailThenStartABand() {
        showGraph()
        button("Create account").performClick()
        rule.onNodeWithText("Name").performTextInput("Ann")
        rule.onNodeWithText("Email").performTextInput("ann@example.org")
        rule.onNodeWithText("Password").performTextInput("secret")
        button("Create account").performClick()
        rule.waitFor { rule.shows("You are not a member of any band yet.") }
        assertEquals(listOf(AuthMethod.SESSION, "Ann"), listOf(app.authManager.authMethod, app.authManager.getUserName()))

        button("Start a band").performClick()
        rule.onNodeWithText("Band name").performTextInput("The Quartet")
        assertGoesToTheLibrary { button("Create band").performClick() }
        // fetchBands returns a sealed result, and the cast fails the test on anything other than
        // Success.
        val band = (runBlocking { app.bandRepository.fetchBands() } as FetchBandsResult.Success).bands.single()
        assertEquals(listOf("The Quartet", "owner", band.id), listOf(band.name, band.role, app.authManager.getActiveBandId()))
    }

    @Test fun signInByEmailThenJoinAndSelectABand() {
        // The account and a band are created directly through the API, the band with the key the
        // server accepts, so the UI only has to sign in and join.
        val band = runBlocking {
            AuthApi(server.url).signUpEmail("bo@example.org", "secret", "Bo")
            NorveTraApiClient.create(server.url, "band-key").use {
                it.post("/api/bands") { setBody(mapOf("name" to "The Quartet", "type" to "band")) }.body<BandDto>()
            }
        }
        showGraph()
        rule.onNodeWithText("Email").performTextInput("bo@example.org")
        rule.onNodeWithText("Password").performTextInput("wrong")
        button("Sign in").performClick()
        // A wrong password must show an error and keep the login screen open for a second try.
        rule.waitFor { rule.shows("Invalid email or password") }
        rule.onNodeWithText("Password").performTextClearance()
        rule.onNodeWithText("Password").performTextInput("secret")
        button("Sign in").performClick()
        rule.waitFor { rule.shows("You are not a member of any band yet.") }

        button("Join a band").performClick()
        // The invite is entered as a full join link ending in the band's id, and joining must make
        // that band active.
        rule.onNodeWithText("Invite code or link").performTextInput("https://norvetra.app/join/${band.id}")
        assertGoesToTheLibrary { button("Join a band").performClick() }
        assertEquals(band.id, app.authManager.getActiveBandId())

        // Settings' "Switch band" opens the selector, which lists the bands and switches.
        app.authManager.setActiveBandId("other", "Other")
        // NavController.navigate must run on the main thread.
        rule.runOnUiThread { nav.navigate(Screen.BandSelector.route) }
        rule.waitFor { rule.shows("The Quartet") }
        assertGoesToTheLibrary { rule.onNodeWithText("The Quartet").performClick() }
        assertEquals(listOf(band.id, "The Quartet"), app.authManager.authState.value.let { listOf(it.activeBandId, it.activeBandName) })
    }

    /**
     * This sign-in button must also end with a session and the empty-band message, against the
     * same server.
     */
    @Test fun googleSignInSavesASession() {
        showGraph()
        button("Continue with Google").performClick()
        rule.waitFor { rule.shows("You are not a member of any band yet.") }
        assertEquals(AuthMethod.SESSION, app.authManager.authMethod)
    }
}
