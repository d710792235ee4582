/*
 * Keeps the splash screen up until composition starts and at least 1.5 seconds have passed, then
 * shows NorveTraRoot under a theme built from the zoom, contrast and XR display preference flows.
 * Join deep links are read on a fresh launch and on each new intent, and the key is saved only
 * after the user confirms it in a dialog. The join dialog and the About screen's connect action
 * save a key the same way: they write it and the enabled flag to the sync DataStore on the IO
 * dispatcher, then schedule periodic sync and show a toast on the main thread.
 */
package com.norvetra

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.norvetra.data.sync.syncDataStore
import com.norvetra.ui.screens.onboarding.OnboardingViewModel
import com.norvetra.ui.theme.ContrastPreset
import com.norvetra.ui.theme.NorveTraTheme
import com.norvetra.ui.theme.ZoomPreset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Both key-saving paths in this code write these two entries in one edit, so a key saved here is
 * always stored with sync switched on.
 */
private val API_KEY_KEY = stringPreferencesKey("sync_api_key")
private val ENABLED_KEY = booleanPreferencesKey("sync_enabled")

class MainActivity : ComponentActivity() {

    companion object {
        /**
         * Measured with elapsedRealtime from the start of onCreate, which counts time since boot
         * and is not moved by wall-clock changes.
         */
        private const val SPLASH_MIN_DURATION_MS = 1500L
    }

    /** Set to true once composition runs so the splash screen can be dismissed. */
    private var composeReady = false
    /** Coroutine scope for band setup. */
    private val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    // Obtained through viewModels(), so the same instance survives configuration changes and
    // onboarding progress is kept across rotation.
    private val onboardingViewModel: OnboardingViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        val startTime = SystemClock.elapsedRealtime()
        // The condition is checked repeatedly. If composition starts at 400 ms, the splash stays
        // until 1500 ms; if it starts at 2000 ms, the splash goes away then.
        installSplashScreen().setKeepOnScreenCondition {
            val elapsed = SystemClock.elapsedRealtime() - startTime
            !composeReady || elapsed < SPLASH_MIN_DURATION_MS
        }
        // The splash library requires installSplashScreen to run before super.onCreate.
        super.onCreate(savedInstanceState)
        val displayPreferencesManager = (application as NorveTraApplication).displayPreferencesManager

        // After recreation the activity still holds the same launch intent, so handling it again
        // would show the join dialog a second time.
        if (savedInstanceState == null) {
            handleJoinIntent(intent)
        }

        setContent {
            // Setting this flag again on each recomposition does no harm; only the first time
            // matters for the splash condition.
            composeReady = true
            // The initial values are used until each flow emits, so the first frame uses medium
            // zoom, normal contrast and no XR mode.
            val zoomPreset by displayPreferencesManager.zoomPresetFlow.collectAsState(initial = ZoomPreset.MEDIUM)
            val contrastPreset by displayPreferencesManager.contrastPresetFlow.collectAsState(initial = ContrastPreset.NORMAL)
            val xrModeEnabled by displayPreferencesManager.xrModeFlow.collectAsState(initial = false)

            NorveTraTheme(
                zoomPreset = zoomPreset,
                contrastPreset = contrastPreset,
                isXrMode = xrModeEnabled
            ) {
                NorveTraRoot(onboardingViewModel, activityScope)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleJoinIntent(intent)
        // Clear the data so the same deep link isn't handled again
        intent.data = null
    }

    // Handles .../join?key=... deep links: once the user confirms the key, it is stored for sync.
    private fun handleJoinIntent(intent: Intent?) {
        val data = intent?.data ?: return
        // Only links whose host is exactly norvetra.app are handled.
        if (data.host != "norvetra.app") return
        val path = data.path ?: return
        // For example, "/join?key=abc" gives abc and "/join/abc" gives abc. A bare "/join" returns
        // early, because its last segment is "join" and there is no query key.
        if (!path.startsWith("/join")) return

        // Key comes from the "key" query parameter, otherwise from the last path segment
        val key = data.getQueryParameter("key")?.takeIf { it.isNotBlank() }
            ?: data.lastPathSegment?.takeIf { it != "join" && it.isNotBlank() }
            ?: return

        // Any page or app can open such a link, so its key replaces the stored one only when the
        // user agrees.
        AlertDialog.Builder(this)
            .setTitle(R.string.auth_join_band_title)
            .setMessage("${getString(R.string.band_setup_api_key_label)}: $key")
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                activityScope.launch {
                    // edit suspends until the write has finished, so periodic sync is scheduled
                    // only after the key and flag are stored.
                    withContext(Dispatchers.IO) {
                        applicationContext.syncDataStore.edit { prefs ->
                            prefs[API_KEY_KEY] = key
                            prefs[ENABLED_KEY] = true
                        }
                    }
                    (application as NorveTraApplication).syncManager.schedulePeriodicSync()
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.band_setup_joined_toast),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            .show()
    }
}

/**
 * The app's root under the theme: the onboarding until it is done, then About or the main host.
 * MainActivity shows it, and ProjectedActivity on an XR display.
 */
@Composable
internal fun ComponentActivity.NorveTraRoot(onboardingViewModel: OnboardingViewModel, activityScope: CoroutineScope) {
    // Starting at true keeps the onboarding flow from flashing on screen before the stored value
    // arrives.
    val onboardingComplete by onboardingViewModel.isComplete.collectAsState(initial = true)

    var showAbout by remember { mutableStateOf(false) }
    var screenKey by remember { mutableStateOf(0) }
    var editMode by remember { mutableStateOf(false) }
    // This is computed once per composition. It matches any model name that contains "Pixel 9
    // Pro", so a "Pixel 9 Pro XL" also enables the title long-press.
    val canEditMergeForDevice = remember {
        android.os.Build.MANUFACTURER.equals("Google", ignoreCase = true) &&
            android.os.Build.MODEL.contains("Pixel 9 Pro", ignoreCase = true)
    }

    when {
        !onboardingComplete -> {
            // Every Google-made device gets the "merged_grey" asset; all other devices pass null.
            val mergedGreyIfGoogle = when {
                android.os.Build.MANUFACTURER.equals("Google", ignoreCase = true) -> "merged_grey"
                else -> null
            }
            OnboardingNavHost(
                viewModel = onboardingViewModel,
                mergeAssetName = mergedGreyIfGoogle
            )
        }
        // Onboarding takes priority over About, and About takes priority over the main host.
        // onBack brings the main host back.
        showAbout -> AboutScreen(
            onBack = { showAbout = false },
            onConnectBand = { key ->
                activityScope.launch {
                    withContext(Dispatchers.IO) {
                        // This is the same write as the join link path, but no confirmation dialog
                        // is shown here.
                        applicationContext.syncDataStore.edit { prefs ->
                            prefs[API_KEY_KEY] = key
                            prefs[ENABLED_KEY] = true
                        }
                    }
                    (application as NorveTraApplication).syncManager.schedulePeriodicSync()
                    Toast.makeText(
                        this@NorveTraRoot,
                        getString(R.string.band_setup_joined_toast),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        )
        else -> {
            // Changing screenKey throws away MainHost's remembered state and builds it fresh.
            key(screenKey) {
                // The long-press toggles edit mode only on devices where canEditMergeForDevice is
                // true.
                MainHost(
                    onNavigateToAbout = { showAbout = true },
                    titleLongPressEnabled = canEditMergeForDevice,
                    onTitleLongPress = { editMode = !editMode },
                    editModeEnabled = editMode
                )
            }
        }
    }
}
