/*
 * Builds the settings hub screen and the small building blocks the other settings screens share.
 * DisplaySettingsScreen reads the display presets and library view mode from
 * DisplaySettingsViewModel, and the sign-in state from the application's auth manager, then lays
 * it all out inside SettingsScaffold. A chip tap or switch flip launches the matching view-model
 * setter. The new value comes back through the collected flows, which re-select the chips and
 * re-theme the preview. Rows that lead elsewhere only call the navigation callbacks passed in.
 */
package com.norvetra.ui.screens.settings

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvetra.BuildConfig
import com.norvetra.NorveTraApplication
import com.norvetra.R
import com.norvetra.data.remote.AuthMethod
import com.norvetra.ui.theme.ContrastPreset
import com.norvetra.ui.theme.LibraryViewMode
import com.norvetra.ui.theme.NorveTraTheme
import com.norvetra.ui.theme.ZoomPreset
import kotlinx.coroutines.launch

/**
 * The settings hub: display presets with a preview under them, the library's view mode, rows to the
 * other settings, the account, and the app's version.
 */
@Composable
fun DisplaySettingsScreen(
    onBack: () -> Unit,
    onPedalSettings: () -> Unit,
    onSyncSettings: () -> Unit,
    onRoleSettings: () -> Unit,
    onServerSync: () -> Unit,
    onFeedback: () -> Unit,
    onSwitchBand: () -> Unit,
    onLogout: () -> Unit,
    viewModel: DisplaySettingsViewModel = viewModel(factory = DisplaySettingsViewModel.Factory),
) {
    // Each flow shows its initial value until it first emits, so the first frame can show MEDIUM,
    // NORMAL, off and ALL_SONGS before the stored choices arrive.
    val zoomPreset by viewModel.zoomPreset.collectAsState(initial = ZoomPreset.MEDIUM)
    val contrastPreset by viewModel.contrastPreset.collectAsState(initial = ContrastPreset.NORMAL)
    val xrMode by viewModel.xrMode.collectAsState(initial = false)
    val libraryViewMode by viewModel.libraryViewMode.collectAsState(initial = LibraryViewMode.ALL_SONGS)
    // The cast throws ClassCastException if the application object is not a NorveTraApplication.
    // authState is collected without an initial value, which Compose allows only for a StateFlow,
    // so its current value shows at once.
    val authManager = (LocalContext.current.applicationContext as NorveTraApplication).authManager
    val authState by authManager.authState.collectAsState()
    // The setters below run in coroutines of this scope, which are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()

    SettingsScaffold(R.string.screen_settings, onBack) {
        SectionTitle(R.string.settings_display_section)
        Text(stringResource(R.string.settings_zoom_section), style = MaterialTheme.typography.labelLarge)
        // Every preset is offered. A tap sends the option to the view model, and its chip shows as
        // selected only once zoomPreset re-emits the new value.
        ChoiceChips(ZoomPreset.entries, zoomPreset, { it.labelRes }) { scope.launch { viewModel.setZoomPreset(it) } }
        ChoiceChips(ContrastPreset.entries, contrastPreset, { it.labelRes }) { scope.launch { viewModel.setContrastPreset(it) } }
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_xr_mode)) },
            supportingContent = { Text(stringResource(R.string.settings_xr_mode_subtitle)) },
            trailingContent = { Switch(xrMode, onCheckedChange = { scope.launch { viewModel.setXrMode(it) } }) },
        )
        // The preview wears the theme the chosen presets give the whole app.
        Card(Modifier.fillMaxWidth()) {
            // Surface and the MaterialTheme lookups below resolve to this nested theme, so the
            // preview follows each newly collected preset.
            NorveTraTheme(zoomPreset, contrastPreset, xrMode) {
                Surface(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        Text(stringResource(R.string.settings_preview_label), style = MaterialTheme.typography.labelSmall)
                        Text(stringResource(R.string.settings_preview_text), style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        }

        SectionTitle(R.string.settings_library_section)
        ChoiceChips(LibraryViewMode.entries, libraryViewMode, { it.labelRes }) { scope.launch { viewModel.setLibraryViewMode(it) } }
        SettingsRow(R.string.settings_server_sync, R.string.settings_server_sync_subtitle, onServerSync)

        SectionTitle(R.string.settings_controls_section)
        SettingsRow(R.string.settings_pedal, R.string.settings_pedal_subtitle, onPedalSettings)
        SettingsRow(R.string.settings_band_sync, R.string.settings_band_sync_subtitle, onSyncSettings)
        SettingsRow(R.string.settings_instrument_role, R.string.settings_role_subtitle, onRoleSettings)

        SectionTitle(R.string.auth_account_section)
        // API_KEY sign-in shows one fixed line. Any other method lists the name, email and active
        // band in that order, skipping nulls: a session with only an email and a band shows two
        // lines, and one with all three null shows none.
        when (authState.method) {
            AuthMethod.API_KEY -> Text(stringResource(R.string.auth_using_api_key))
            else -> listOfNotNull(authState.userName, authState.userEmail, authState.activeBandName).forEach { Text(it) }
        }
        // Switching band is offered only for SESSION sign-in, while logout is shown for every
        // method.
        if (authState.method == AuthMethod.SESSION) SettingsRow(R.string.auth_switch_band, null, onSwitchBand)
        SettingsRow(R.string.auth_logout, null, onLogout)

        SettingsRow(R.string.settings_feedback, R.string.settings_feedback_subtitle, onFeedback)
        // The version label and BuildConfig.VERSION_NAME are joined with a single space.
        Text("${stringResource(R.string.settings_version)} ${BuildConfig.VERSION_NAME}", style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.settings_about_tagline), style = MaterialTheme.typography.bodySmall)
    }
}

/** The frame every settings screen shares: a titled top bar with back, over a scrolling column. */
@Composable
internal fun SettingsScaffold(@StringRes title: Int, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The scaffold's insets are applied before verticalScroll and the 16 dp padding after it. This
    // keeps the top bar from covering content and lets the padding scroll along with it. Every
    // child is spaced 8 dp apart.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(title)) },
                navigationIcon = { BackNavigationIcon(onBack) },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
    }
}

/**
 * A section heading in titleMedium and the theme's primary colour, shared with the other settings
 * screens of this package.
 */
@Composable
internal fun SectionTitle(@StringRes title: Int) {
    Text(stringResource(title), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
}

/**
 * A navigation row whose whole item is clickable. The arrow is decorative and has no content
 * description. A null subtitle leaves ListItem's supporting slot empty, so it lays out as a
 * one-line item.
 */
@Composable
private fun SettingsRow(@StringRes title: Int, @StringRes subtitle: Int?, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(stringResource(title)) },
        supportingContent = subtitle?.let { { Text(stringResource(it)) } },
        trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/**
 * A wrapping row of filter chips, one per option. A chip is selected when its option equals
 * selected. Tapping any chip, the selected one included, passes that option to onSelect, so a
 * choice is never cleared here.
 */
@Composable
private fun <T> ChoiceChips(options: List<T>, selected: T, label: (T) -> Int, onSelect: (T) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(stringResource(label(option))) })
        }
    }
}
