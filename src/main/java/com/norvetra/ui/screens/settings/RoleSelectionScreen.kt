/*
 * Lists every InstrumentRole and lets the user pick one, storing the choice through the
 * application's role repository.
 */
package com.norvetra.ui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.norvetra.NorveTraApplication
import com.norvetra.R
import com.norvetra.data.model.InstrumentRole
import kotlinx.coroutines.launch

/** The five instrument roles; the chosen one carries a check, and choosing it again clears it. */
@Composable
fun RoleSelectionScreen(onBack: () -> Unit) {
    val repository = (LocalContext.current.applicationContext as NorveTraApplication).roleRepository
    // Kept as a State with an initial null, so no role shows a check until the repository emits.
    // RoleCheckIcon and toggleRole both receive this State.
    val selectedRole = repository.selectedRole.collectAsState(initial = null)
    val scope = rememberCoroutineScope()

    SettingsScaffold(R.string.screen_instrument_role, onBack) {
        Text(stringResource(R.string.role_selection_description))
        // Each tap launches toggleRole in the screen's coroutine scope, passing the role, the
        // repository and the current selection State.
        InstrumentRole.entries.forEach { role ->
            ListItem(
                headlineContent = { Text(role.name.lowercase().replaceFirstChar(Char::titlecase)) },
                trailingContent = { RoleCheckIcon(role, selectedRole) },
                modifier = Modifier.clickable { scope.launch { toggleRole(role, repository, selectedRole) } },
            )
        }
        Text(stringResource(R.string.role_selection_fallback), style = MaterialTheme.typography.bodySmall)
    }
}
