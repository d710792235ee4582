/*
 * Shows a primary-tinted check icon beside a role option only while the observed selected role
 * equals that role; otherwise it draws nothing.
 */
package com.norvetra.ui.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.norvetra.R
import com.norvetra.data.model.InstrumentRole

@Composable
fun RoleCheckIcon(role: InstrumentRole, selectedRole: State<InstrumentRole?>) {
    // Reading the State value during composition makes this recompose when the selection changes,
    // and a null selection matches no role.
    if (selectedRole.value == role) {
        Icon(Icons.Default.Check, stringResource(R.string.cd_selected), tint = MaterialTheme.colorScheme.primary)
    }
}
