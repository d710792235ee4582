package com.norvetra.ui.screens.settings

import androidx.compose.runtime.State
import com.norvetra.data.model.InstrumentRole
import com.norvetra.data.repository.RoleRepository

// Choosing the role that is already selected clears it; any other role replaces it.
suspend fun toggleRole(
    role: InstrumentRole,
    repository: RoleRepository,
    selectedRole: State<InstrumentRole?>,
) {
    // The state is read when the call runs, not when the click handler was created.
    if (selectedRole.value == role) repository.clearRole() else repository.setRole(role)
}
