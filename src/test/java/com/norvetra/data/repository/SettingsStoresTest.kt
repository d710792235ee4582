/*
 * Checks that each DataStore-backed settings store reads back what it wrote: the sync
 * configuration, the chosen instrument role, the onboarding flag, tooltips seen, and a performance
 * checkpoint. Each repository is built from the shared test Application context, and every write
 * is read back at once through its flow or factory.
 */
package com.norvetra.data.repository

import android.app.Application
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.norvetra.data.context
import com.norvetra.data.model.InstrumentRole
import com.norvetra.data.sync.SyncConfig
import com.norvetra.data.sync.syncDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsStoresTest {
    @Test fun settingsPersistInTheirDataStores() = runBlocking {
        context.syncDataStore.edit {
            it[stringPreferencesKey("sync_server_url")] = "http://127.0.0.1:9"
            it[stringPreferencesKey("sync_api_key")] = "k1"
            it[booleanPreferencesKey("sync_enabled")] = true
        }
        // fromDataStore reads back the URL, API key and enabled flag written just above.
        assertEquals(SyncConfig("http://127.0.0.1:9", "k1", true), SyncConfig.fromDataStore(context))

        val roles = RoleRepository(context)
        roles.setRole(InstrumentRole.KEYS)
        assertEquals(InstrumentRole.KEYS, roles.selectedRole.first())
        roles.clearRole()
        // Clearing the role sets selectedRole back to null rather than to a default role.
        assertNull(roles.selectedRole.first())

        val onboarding = OnboardingRepository(context)
        onboarding.markOnboardingComplete()
        assertEquals(true, onboarding.isOnboardingComplete.first())

        val tooltips = TooltipRepository(context)
        tooltips.markTooltipSeen("swipe")
        // Tooltips are tracked per key, and a key never marked reads as false.
        assertEquals(listOf(true, false), listOf(tooltips.hasSeenTooltip("swipe").first(), tooltips.hasSeenTooltip("pedal").first()))

        val performance = PerformanceStateRepository(context)
        performance.saveCheckpoint("set-1", 3)
        // Both saved values come back together as a LastPerformanceState, and clearing it makes
        // the flow emit null.
        assertEquals(LastPerformanceState("set-1", 3), performance.lastPerformanceState.first())
        performance.clearCheckpoint()
        assertNull(performance.lastPerformanceState.first())
    }
}
