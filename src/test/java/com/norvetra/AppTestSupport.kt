package com.norvetra

import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.app.ActivityOptionsCompat
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.norvetra.data.FakeAndroidKeyStore
import com.norvetra.data.context
import com.norvetra.data.forgetFileProviderRoots
import com.norvetra.data.repository.OnboardingRepository
import com.norvetra.data.resetDatabase
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock

internal val app: NorveTraApplication get() = context as NorveTraApplication

/**
 * A first start in Robolectric's host. DataStore keeps one instance per file for the whole test
 * process, so what a former test left in the app's stores (and FileProvider's roots) is cleared
 * before the app starts and reads them (test classes that call this load the app lazily). Then
 * the in-memory keystore and WorkManager (Robolectric runs no manifest providers, so WorkManager's
 * start-up initializer doesn't) are set up.
 */
internal fun freshStart(onboarded: Boolean) = runBlocking {
    for ((file, store) in listOf(
        "data.sync.SyncConfigKt" to "syncDataStore", "data.repository.OnboardingRepositoryKt" to "onboardingDataStore",
        "ui.theme.DisplayPreferencesManagerKt" to "dataStore", "data.repository.PerformanceStateRepositoryKt" to "performanceDataStore",
        "ble.repository.PedalRepositoryKt" to "pedalDataStore", "data.repository.RoleRepositoryKt" to "roleDataStore",
    )) {
        val delegate = Class.forName("com.norvetra.$file").getDeclaredField("$store\$delegate").apply { isAccessible = true }.get(null)
        @Suppress("UNCHECKED_CAST")
        (delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.get(delegate) as DataStore<Preferences>?)?.edit { it.clear() }
    }
    forgetFileProviderRoots()
    FakeAndroidKeyStore.install()
    WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    resetDatabase()
    if (onboarded) OnboardingRepository(context).markOnboardingComplete()
}

/** Lets the splash pass (it keeps itself 1.5 s) and the first screen settle. */
internal fun ComposeTestRule.passSplash() {
    ShadowSystemClock.advanceBy(Duration.ofMillis(1600))
    waitForIdle()
}

/** Waits for [condition], running the main looper's tasks meanwhile (coroutines on Dispatchers.Main). */
internal fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(10_000) { ShadowLooper.idleMainLooper(); condition() }

/** Whether some node's text is [text]. */
internal fun ComposeTestRule.shows(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

/** Waits until some node's text holds [text]. */
internal fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Answers every launch (a picker, a permission request) at once with [result]. */
internal fun answering(result: () -> Any?) = object : ActivityResultRegistryOwner {
    override val activityResultRegistry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            dispatchResult(requestCode, result())
        }
    }
}
