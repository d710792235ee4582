/*
 * Runs the auth and band API calls against an in-process SyncServerStub that accepts only the key
 * "band-key". setUp installs the keystore provider, writes the server URL and key into the sync
 * DataStore, and then builds AuthManager, which reads them from there. One test walks an account
 * through sign-up, sign-in and sign-out. The other creates a band, joins it by invite link under a
 * second session, and makes it the active band.
 */
package com.norvetra.data.remote

import android.app.Application
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.norvetra.data.FakeAndroidKeyStore
import com.norvetra.data.context
import com.norvetra.data.remote.api.AuthApi
import com.norvetra.data.remote.api.AuthResult
import com.norvetra.data.remote.api.BandApi
import com.norvetra.data.sync.syncDataStore
import com.norvetra.stub.server.SyncServerStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RemoteApiTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own started stub,
     * which tearDown stops.
     */
    private val server = SyncServerStub(setOf("band-key")).start()
    private lateinit var authManager: AuthManager

    @Before fun setUp() = runBlocking<Unit> {
        // Must come before AuthManager is built, since its encrypted preferences need this
        // keystore provider.
        FakeAndroidKeyStore.install()
        context.syncDataStore.edit {
            it[stringPreferencesKey("sync_server_url")] = server.url
            it[stringPreferencesKey("sync_api_key")] = "band-key"
        }
        authManager = AuthManager(context)
    }

    @After fun tearDown() = server.stop()

    @Test fun signUpSignInAndSignOutReachTheServer() = runBlocking {
        val auth = AuthApi(authManager.getServerUrl())
        // The cast fails the test with ClassCastException if an Error comes back instead.
        val signedUp = auth.signUpEmail("ann@example.org", "secret", "Ann") as AuthResult.Success
        assertEquals(listOf("Ann", "ann@example.org"), listOf(signedUp.userName, signedUp.userEmail))
        assertEquals(AuthResult.Error("Account already exists"), auth.signUpEmail("ann@example.org", "other", "Ann"))
        assertEquals(AuthResult.Error("Invalid email or password"), auth.signInEmail("ann@example.org", "wrong"))
        val signedIn = auth.signInEmail("ann@example.org", "secret") as AuthResult.Success
        assertEquals(signedUp.userId, signedIn.userId)
        assertTrue(signedIn.sessionToken.isNotEmpty())
        assertTrue(auth.signOut(signedIn.sessionToken))
        // The second sign-out with the same token returns false, so the first one ended that
        // session on the server.
        assertFalse(auth.signOut(signedIn.sessionToken))
    }

    @Test fun aBandIsCreatedJoinedByInviteLinkAndSwitchedTo() = runBlocking {
        val apiClient = NorveTraApiClient(authManager)
        val bandApi = BandApi(apiClient)
        val bands = BandRepository(bandApi, authManager, apiClient)
        // No session is saved yet at this point, and the creator comes back with role "owner".
        val band = bandApi.createBand("The Quartet", "band")
        assertEquals("owner", band.role)
        assertEquals(FetchBandsResult.Success(listOf(band)), bands.fetchBands())

        // A signed-in musician joins through the link; the client is rebuilt with the session.
        val bo = AuthApi(authManager.getServerUrl()).signUpEmail("bo@example.org", "secret", "Bo") as AuthResult.Success
        authManager.saveSession(bo.sessionToken, bo.userName, bo.userEmail)
        apiClient.invalidate()
        // The new session sees no bands yet, which shows that requests now go out as the second
        // user.
        assertEquals(FetchBandsResult.Success(emptyList()), bands.fetchBands())
        // The whole link is passed, with the band id as its last path segment and a query string
        // after it.
        assertEquals("member", bandApi.joinBand("https://band.example/join/${band.id}?via=qr").role)
        // Two members: the creator and the user who joined.
        assertEquals(2, bandApi.getBandDetail(band.id).memberCount)

        // switchBand stores both the id and the name, which come back through getActiveBandId and
        // authState.
        bands.switchBand(band.id, band.name)
        assertEquals(band.id, authManager.getActiveBandId())
        assertEquals("The Quartet", authManager.authState.value.activeBandName)
    }
}
