/*
 * Shows the feedback form and, after a successful send, a thank-you with a way back. Every field
 * lives in FeedbackViewModel: the screen collects its flows, renders them and sends each edit back
 * through the setters. submit works on whatever the view model holds at that moment. Once
 * submitResult becomes Success the form is no longer drawn, and an Error result adds a dismissible
 * card above the send button.
 */
package com.norvetra.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvetra.R

/** The categories the form offers; the id is what the server receives. */
private val feedbackCategories = listOf(
    FeedbackCategory("bug", "🐞", "Bug"),
    FeedbackCategory("idea", "💡", "Idea"),
    FeedbackCategory("praise", "👏", "Praise"),
    FeedbackCategory("other", "💬", "Other"),
)

/**
 * A stateless view of FeedbackViewModel's state. onNavigateBack serves both the top bar's back
 * icon and the button shown after success.
 */
@Composable
fun FeedbackScreen(
    onNavigateBack: () -> Unit,
    viewModel: FeedbackViewModel = viewModel(),
) {
    val context = LocalContext.current
    val category by viewModel.category.collectAsState()
    val text by viewModel.text.collectAsState()
    val contactOk by viewModel.contactOk.collectAsState()
    // Kept as a State rather than delegated, because SyncButtonLabel takes the State itself. The
    // button's enabled flag reads its value directly.
    val isSubmitting = viewModel.isSubmitting.collectAsState()
    val submitResult by viewModel.submitResult.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.feedback_title)) },
                navigationIcon = { BackNavigationIcon(onBack = onNavigateBack) },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // return@Column ends the column's content early, so after a successful send only the
            // message and the back button are drawn.
            if (submitResult == FeedbackSubmitResult.Success) {
                Text(stringResource(R.string.feedback_success), style = MaterialTheme.typography.titleMedium)
                Button(onClick = onNavigateBack) { Text(stringResource(R.string.feedback_back)) }
                return@Column
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                feedbackCategories.forEach { item ->
                    // Tapping the selected category clears it: the category is optional.
                    FilterChip(
                        selected = category == item.id,
                        onClick = { viewModel.setCategory(if (category == item.id) null else item.id) },
                        label = { Text("${item.emoji} ${item.label}") },
                    )
                }
            }
            // The hint shows while the text is under 10 characters: at 9 characters it is shown,
            // at 10 it disappears.
            OutlinedTextField(
                value = text,
                onValueChange = { viewModel.setText(it) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.feedback_placeholder)) },
                supportingText = if (text.length < 10) {
                    { Text(stringResource(R.string.feedback_min_chars)) }
                } else null,
                minLines = 5,
            )
            // The whole row is the toggle, announced with Role.Checkbox. The Checkbox gets a null
            // onCheckedChange, so it only draws the state and takes no clicks of its own. A tap
            // anywhere on the row sends the flipped value to setContactOk.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .toggleable(value = contactOk, role = Role.Checkbox, onValueChange = { viewModel.setContactOk(it) }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(checked = contactOk, onCheckedChange = null)
                Text(stringResource(R.string.feedback_contact_ok))
            }
            (submitResult as? FeedbackSubmitResult.Error)?.let { error ->
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                    Row(modifier = Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) gives the message the width left after the Dismiss button, so
                        // a long message wraps instead of pushing the button off the card.
                        Text(error.message, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer)
                        TextButton(onClick = { viewModel.dismissError() }) { Text(stringResource(R.string.dismiss)) }
                    }
                }
            }
            // Disabled while isSubmitting is true, so a send in progress can't be started again
            // from here. submit receives the Context captured when the screen was composed.
            Button(
                onClick = { viewModel.submit(context) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSubmitting.value,
            ) {
                // The progress label of the sync buttons, with the one send label.
                SyncButtonLabel(isSubmitting, R.string.feedback_send, R.string.feedback_send)
            }
        }
    }
}
