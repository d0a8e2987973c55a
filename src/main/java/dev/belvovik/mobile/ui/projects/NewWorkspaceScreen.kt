/*
 * Renders the form for starting a new workspace in a project: a prompt field, attachments picked
 * through the system content chooser, an error line and a launch button. Every displayed value
 * comes from the view model's state flow, and every edit or button press is passed back to the
 * view model, so the screen keeps no state of its own. When the state reports a launched workspace
 * id, the screen passes that id and its title to onLaunched.
 */
package dev.belvovik.mobile.ui.projects

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import dev.belvovik.mobile.ui.common.BackIconButton
import dev.belvovik.mobile.ui.thread.AttachmentChipRow

/**
 * Create-and-launch a new workspace within a project. The user supplies an optional prompt
 * plus attachments.
 *
 * @param onLaunched called with (workspaceId, workspaceTitle) once the launch succeeds.
 * @param onBack called when the back button is pressed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewWorkspaceScreen(
    viewModel: NewWorkspaceViewModel,
    projectName: String,
    onBack: () -> Unit,
    onLaunched: (workspaceId: String, workspaceTitle: String) -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, and each new emission recomposes the
    // screen.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // GetMultipleContents delivers an empty list when the user cancels the picker, and the guard
    // skips the view model call in that case.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) viewModel.addAttachments(uris)
    }

    // Auto-navigate into the new workspace as soon as the launch succeeds.
    LaunchedEffect(state.launchedWorkspaceId) {
        // Copying the id into a local lets the null check smart-cast it. The effect is keyed on
        // the id, so it runs again only when the id changes, not on every recomposition.
        val id = state.launchedWorkspaceId
        if (id != null) onLaunched(id, state.launchedWorkspaceTitle)
    }

    Scaffold(topBar = { TopAppBar(title = { Text("New workspace") }, navigationIcon = { BackIconButton(onBack) }) }) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("New workspace in $projectName", style = MaterialTheme.typography.titleMedium)

            // Editing is blocked while state.launching is true, and each keystroke goes through
            // updatePrompt before the field shows it.
            OutlinedTextField(
                value = state.promptText,
                onValueChange = viewModel::updatePrompt,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                enabled = !state.launching,
                placeholder = { Text("Prompt (optional)") },
                minLines = 4,
            )

            AttachmentChipRow(state.attachments, viewModel::removeAttachment, Modifier.padding(top = 8.dp))

            // The error line is shown only when the state has a non-null error.
            state.error?.let {
                Text(
                    it, modifier = Modifier.padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { launcher.launch("*/*") }, enabled = !state.launching) {
                    Icon(Icons.Default.Add, contentDescription = "Add attachment")
                }
                // Whether launching is allowed comes only from state.canLaunch; the screen does
                // not check the prompt or attachments itself.
                TextButton(onClick = viewModel::launch, enabled = state.canLaunch) {
                    Text(if (state.launching) "Launching…" else "Launch")
                }
            }
        }
    }
}
