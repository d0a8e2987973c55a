package dev.belvovik.mobile.ui.ideas

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.belvovik.mobile.ui.common.ErrorRetry
import dev.belvovik.mobile.ui.common.formatRelativeTime

/**
 * Ideas newest first, with refresh, a button that creates one (and opens it once created) and a
 * delete that asks first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IdeasListScreen(
    vm: IdeasListViewModel,
    openDrawer: () -> Unit,
    onIdeaClick: (id: String, name: String) -> Unit,
) {
    val state = vm.state.collectAsStateWithLifecycle()
    // A created idea opens once; clearing the signal keeps it from opening again on return.
    LaunchedEffect(state.value.openedIdeaId) {
        val id = state.value.openedIdeaId ?: return@LaunchedEffect
        onIdeaClick(id, state.value.openedIdeaName)
        vm.clearOpenedIdea()
    }
    val navigation = remember(openDrawer) { IdeasTopBarNavigation(openDrawer) }
    val actions = remember(vm) { IdeasTopBarActions(vm) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Ideas") },
                navigationIcon = { navigation() },
                actions = { actions(this) },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = remember(vm) { ShowCreateDialogAction(vm) }) {
                Icon(Icons.Default.Add, contentDescription = "New idea")
            }
        },
    ) { inner ->
        Box(Modifier.fillMaxSize().padding(inner)) {
            when {
                state.value.isLoading && state.value.ideas.isEmpty() ->
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                state.value.error != null && state.value.ideas.isEmpty() -> ErrorRetry(
                    state.value.error.orEmpty(),
                    remember(vm) { IdeasListRefreshAction(vm) },
                    Modifier.align(Alignment.Center),
                )
                state.value.ideas.isEmpty() -> Text("No ideas yet.", Modifier.align(Alignment.Center))
                else -> LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    content = IdeasListLazyContent(state, onIdeaClick, vm),
                )
            }
        }
    }

    if (state.value.showCreateDialog) {
        CreateIdeaDialog(
            creating = state.value.creating,
            error = state.value.createError,
            onCreate = remember(vm) { CreateIdeaAction(vm) },
            onCancel = remember(vm) { CancelCreateRef(vm) },
        )
    }
    state.value.pendingDeleteIdea?.let { idea ->
        AlertDialog(
            onDismissRequest = remember(vm) { CancelDeleteRef(vm) },
            confirmButton = { ConfirmDeleteButton(vm) },
            dismissButton = { CancelDeleteButton(vm) },
            title = { Text("Delete idea?") },
            text = { IdeaDeleteWarning(idea) },
        )
    }
}

/** One idea: its name, the start of its notes and its age; the bin asks to delete it. */
@Composable
fun IdeaRow(idea: IdeaSummary, deleting: Boolean, onOpen: () -> Unit, onDelete: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).padding(vertical = 12.dp)) {
                Text(idea.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    listOf(idea.context, formatRelativeTime(idea.createdAt)).filter { it.isNotBlank() }.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // While its delete runs the row shows a spinner in place of the bin.
            if (deleting) {
                CircularProgressIndicator(Modifier.padding(12.dp).size(24.dp))
            } else {
                IconButton(onClick = onDelete) {
                    Icon(Icons.Default.Delete, contentDescription = "Delete idea")
                }
            }
        }
    }
}

/** Name and notes for a new idea; the view model refuses a blank name. */
@Composable
private fun CreateIdeaDialog(
    creating: Boolean,
    error: String?,
    onCreate: (name: String, notes: String) -> Unit,
    onCancel: () -> Unit,
) {
    val name = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("New idea") },
        text = {
            Column {
                OutlinedTextField(
                    value = name.value,
                    onValueChange = remember(name) { CreateIdeaNameChange(name) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !creating,
                    label = { Text("Name") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = notes.value,
                    onValueChange = remember(notes) { CreateIdeaNotesChange(notes) },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    enabled = !creating,
                    label = { Text("Notes") },
                    minLines = 3,
                )
                if (error != null) {
                    Text(
                        error,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(top = 12.dp),
                    )
                }
            }
        },
        confirmButton = {
            val label = remember(creating) { CreateIdeaDialogButtonLabel(creating) }
            TextButton(
                onClick = remember(onCreate, name, notes) { CreateIdeaDialogConfirm(onCreate, name, notes) },
                enabled = !creating,
            ) { label(this) }
        },
        dismissButton = {
            TextButton(onClick = onCancel, enabled = !creating) { Text("Cancel") }
        },
    )
}
