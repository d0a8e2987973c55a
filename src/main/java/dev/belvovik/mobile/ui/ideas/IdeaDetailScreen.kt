/*
 * Renders one idea's detail screen from a single state object collected from IdeaDetailViewModel,
 * and sends every user action back as a call to a view-model method. That state chooses between a
 * spinner, an error with retry, or the scrollable body. It also decides which dialogs are shown:
 * edit, promote, promote result and dossier message. Only the delete confirmation is held locally
 * in the composable. The edit and promote dialogs keep their own draft fields and hand them over
 * in a single callback on confirm. Navigation leaves the screen through onBack after a deletion,
 * or through onOpenWorkspace and onOpenProject from a workspace row or the promote result dialog.
 */
package dev.belvovik.mobile.ui.ideas

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import dev.belvovik.mobile.R
import dev.belvovik.mobile.ui.common.formatRelativeTime
import dev.belvovik.mobile.ui.thread.MessageContent
import dev.belvovik.mobile.ui.workspaces.WorkspaceRow
import dev.belvovik.mobile.ui.workspaces.WorkspaceSummary

/**
 * Chip values for the work-item promotion kind, shown in this order. PromoteIdeaDialog's default
 * of "feature" must match one of them, or no chip starts out selected.
 */
private val WORK_ITEM_KINDS = listOf("feature", "bug", "fix")

/**
 * Detail view for a feedback idea: a header with the started/promoted line and an
 * edit action, then the Notes, Diagram, Dossier, Promote and Workspaces sections.
 * Editing, promoting and deleting happen in dialogs; a deleted idea navigates back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IdeaDetailScreen(
    viewModel: IdeaDetailViewModel,
    ideaName: String,
    onBack: () -> Unit,
    onOpenWorkspace: (workspaceId: String, workspaceName: String) -> Unit,
    onOpenProject: (projectId: String, projectName: String) -> Unit,
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below its active state,
    // so state updates arrive only while the screen is visible. Each new snapshot recomposes the
    // whole screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Before the idea loads, state.idea is null, so the title bar falls back to the name passed in
    // by the caller. This same title is also quoted in the delete confirmation text.
    val title = state.idea?.name ?: ideaName

    // Once the idea is deleted, navigate straight back.
    LaunchedEffect(state.deleted) {
        // The effect is keyed on the flag, so it reruns each time the flag changes, but it only
        // navigates when the flag is true. A false value does nothing.
        if (state.deleted) onBack()
    }
    // This lives in the composable rather than the view model, so nothing reaches the view model
    // until the user confirms. Because plain remember is used, an open confirmation does not
    // outlive this composable.
    var showDeleteConfirm by remember { mutableStateOf(false) }

    // The Edit and Delete actions in the top bar stay disabled until an idea has loaded, so
    // neither dialog can open against a null idea.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = viewModel::openEditDialog, enabled = state.idea != null) {
                        Icon(Icons.Default.Edit, contentDescription = "Edit idea")
                    }
                    IconButton(onClick = { showDeleteConfirm = true }, enabled = state.idea != null) {
                        Icon(Icons.Default.Delete, contentDescription = "Delete idea")
                    }
                },
            )
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Branch order matters. The spinner and the error-with-retry only appear while no idea
            // is held, so a later refresh or failure keeps the loaded body on screen. If nothing
            // is loading, there is no error and there is no idea, no branch matches and the box
            // stays empty.
            when {
                state.loading && state.idea == null -> {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }
                state.error != null && state.idea == null -> {
                    Column(
                        modifier = Modifier.align(Alignment.Center).padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // state is a delegated property, so Kotlin cannot smart-cast state.error.
                        // The branch condition already checked it for non-null, which is why the
                        // assertion is used here.
                        Text(state.error!!, color = MaterialTheme.colorScheme.error)
                        Row(modifier = Modifier.padding(top = 12.dp)) {
                            Button(onClick = viewModel::refresh) { Text("Retry") }
                        }
                    }
                }
                state.idea != null -> {
                    // The idea is passed separately as a non-null value, while the whole state
                    // still goes along for flags such as generatingDossier and the workspaces
                    // list.
                    IdeaDetailBody(
                        idea = state.idea!!,
                        state = state,
                        onEdit = viewModel::openEditDialog,
                        onGenerateDossier = viewModel::generateDossier,
                        onPromote = viewModel::openPromoteDialog,
                        onOpenWorkspace = onOpenWorkspace,
                    )
                }
            }
        }

        // The dialog copies these initial values into its own remembered drafts when it first
        // composes. Changes to the idea while the dialog stays open do not reach the fields.
        if (state.editing) {
            EditIdeaDialog(
                initialName = state.idea?.name.orEmpty(),
                initialNotes = state.idea?.context.orEmpty(),
                saving = state.saving,
                error = state.saveError,
                onSave = viewModel::saveIdea,
                onCancel = viewModel::dismissEditDialog,
            )
        }

        // Copying to a local val lets Kotlin smart-cast it to non-null. That is what allows it to
        // be passed as PromoteIdeaDialog's non-null idea.
        val currentIdea = state.idea
        if (state.promoteDialogOpen && currentIdea != null) {
            PromoteIdeaDialog(
                idea = currentIdea,
                projects = state.promoteProjects,
                loadingProjects = state.loadingProjects,
                promoting = state.promoting,
                error = state.promoteError,
                onPromote = viewModel::promote,
                onCancel = viewModel::dismissPromoteDialog,
            )
        }

        // The dialog stays up until dismissPromoteResult clears the result. Its buttons depend on
        // which ids came back.
        state.promoteResult?.let { result ->
            val workspaceId = result.workspaceId
            // Local vals let the when branches below smart-cast both ids. A workspace takes
            // priority over a project. For example, if both ids are set, the button reads "Open
            // workspace" and opens only the workspace.
            val projectId = result.projectId
            AlertDialog(
                onDismissRequest = viewModel::dismissPromoteResult,
                confirmButton = {
                    TextButton(
                        onClick = {
                            viewModel.dismissPromoteResult()
                            when {
                                // The result is dismissed before navigating, so the dialog is not
                                // still pending when the screen returns. If neither id is set, the
                                // when matches nothing and the button only dismisses.
                                workspaceId != null -> onOpenWorkspace(workspaceId, result.workspaceTitle.orEmpty())
                                projectId != null -> onOpenProject(projectId, result.projectName.orEmpty())
                            }
                        },
                    ) {
                        Text(
                            when {
                                workspaceId != null -> "Open workspace"
                                projectId != null -> "Open project"
                                else -> "OK"
                            }
                        )
                    }
                },
                dismissButton = if (workspaceId != null || projectId != null) {
                    {
                        // A separate Close button only makes sense when the confirm button
                        // navigates somewhere.
                        TextButton(onClick = viewModel::dismissPromoteResult) { Text("Close") }
                    }
                } else {
                    // With no id, the lone "OK" button already just dismisses, so no second button
                    // is shown.
                    null
                },
                title = { Text("Promoted") },
                text = { Text(result.message) },
            )
        }

        // The confirmation is hidden before deleteIdea is called, so it cannot be pressed twice.
        // Leaving the screen happens later, through the deleted flag handled above.
        if (showDeleteConfirm) {
            AlertDialog(
                onDismissRequest = { showDeleteConfirm = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showDeleteConfirm = false
                            viewModel.deleteIdea()
                        },
                    ) { Text("Delete") }
                },
                dismissButton = {
                    TextButton(onClick = { showDeleteConfirm = false }) { Text("Cancel") }
                },
                title = { Text("Delete idea?") },
                text = { Text("\"$title\" and its Feedback workspace will be deleted.") },
            )
        }

        // Outcome of a dossier-generation request, shown until dismissed.
        state.dossierMessage?.let { message ->
            AlertDialog(
                onDismissRequest = viewModel::dismissDossierMessage,
                confirmButton = {
                    TextButton(onClick = viewModel::dismissDossierMessage) { Text("OK") }
                },
                title = { Text("Dossier") },
                text = { Text(message) },
            )
        }
    }
}

/**
 * Lays out the loaded idea as one vertically scrolling column, in this fixed order: header, Notes,
 * Diagram, Dossier, Promote, Workspaces. Buttons only raise the callbacks passed in. Workspace
 * rows come from state, not from the idea.
 */
@Composable
private fun IdeaDetailBody(
    idea: IdeaSummary,
    state: IdeaDetailUiState,
    onEdit: () -> Unit,
    onGenerateDossier: () -> Unit,
    onPromote: () -> Unit,
    onOpenWorkspace: (workspaceId: String, workspaceName: String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // The "Started" line is left out entirely whenever formatRelativeTime returns an
                // empty string for the creation time.
                val startedLabel = formatRelativeTime(idea.createdAt)
                if (startedLabel.isNotEmpty()) {
                    Text(
                        "Started $startedLabel",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // A non-blank promotedProjectId is the only sign of promotion used here.
                // PromoteIdeaDialog uses the same test to pick its default kind.
                if (idea.promotedProjectId.isNotBlank()) {
                    Text(
                        "Promoted to a project",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            IconButton(onClick = onEdit) {
                Icon(Icons.Default.Edit, contentDescription = "Edit")
            }
        }

        SectionHeading("Notes")
        // Blank or whitespace-only notes show a muted hint instead. The colour check uses the same
        // isBlank test, so the hint and its colour always go together.
        Text(
            text = idea.context.ifBlank { "No notes yet — tap edit to jot down what this idea is." },
            style = MaterialTheme.typography.bodyMedium,
            color = if (idea.context.isBlank()) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                MaterialTheme.colorScheme.onSurface
            },
        )

        // Read-only view of the idea's diagram, rendered as a fenced code block.
        SectionHeading("Diagram")
        Text(
            "Mermaid syntax, sketched by the agent as the idea takes shape in the Feedback workspace.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Whitespace-only diagram text counts as missing here, just as it does for notes and
        // dossier.
        if (idea.diagram.isBlank()) {
            Text(
                "No diagram yet.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 4.dp),
            )
        } else {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Box(modifier = Modifier.padding(4.dp)) {
                    // The diagram text is wrapped in fences with a newline on each side, so its
                    // first and last lines stay apart from the markers. For example, "graph
                    // TD\nA-->B" becomes "```\ngraph TD\nA-->B\n```". It is shown as source text,
                    // not drawn as a chart.
                    MessageContent(
                        text = "```\n${idea.diagram}\n```",
                        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        SectionHeading("Dossier")
        // A null timestamp yields "Not generated yet". Otherwise it yields "Last updated" plus the
        // relative time. The sentence below adds the full stop, giving for example "… Not
        // generated yet."
        val dossierUpdatedLabel = idea.dossierUpdatedAt
            ?.let { "Last updated ${formatRelativeTime(it)}" }
            ?: "Not generated yet"
        Text(
            "The idea's writeup once it's fleshed out. $dossierUpdatedLabel.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (idea.dossier.isBlank()) {
            Text(
                "No dossier yet — once the idea's fleshed out, generate one from its Feedback workspace conversation.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 4.dp),
            )
        } else {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Box(modifier = Modifier.padding(12.dp)) {
                    MessageContent(
                        text = idea.dossier,
                        contentColor = MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        }
        // The button is disabled while a generation is in flight, so repeated taps cannot queue up
        // requests. The outcome arrives through dossierMessage on the parent screen.
        OutlinedButton(
            onClick = onGenerateDossier,
            modifier = Modifier.padding(top = 12.dp),
            enabled = !state.generatingDossier,
        ) {
            // The icon has no description because the text next to it already labels the button.
            Icon(painterResource(R.drawable.ic_sparkle), contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text(
                when {
                    // The in-flight label takes priority over the other two. If a dossier exists,
                    // the label reads "Regenerate dossier"; otherwise it reads "Generate dossier".
                    state.generatingDossier -> "Asking the agent…"
                    idea.dossier.isNotBlank() -> "Regenerate dossier"
                    else -> "Generate dossier"
                }
            )
        }

        SectionHeading("Promote")
        Text(
            "Turn this idea into a project, or into work in an existing one: a work item, a milestone, or a note.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Unlike the top-bar actions, this button has no enabled flag. Project loading and
        // validation happen in PromoteIdeaDialog once it opens.
        Button(
            onClick = onPromote,
            modifier = Modifier.padding(top = 12.dp),
        ) {
            Text("Promote…")
        }

        SectionHeading("Workspaces")
        // Each row opens its workspace with its id and title, through the same callback the
        // promote result dialog uses.
        if (state.workspaces.isNotEmpty()) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                state.workspaces.forEach { ws ->
                    WorkspaceRow(
                        workspace = ws,
                        onClick = { onOpenWorkspace(ws.id, ws.title) },
                    )
                }
            }
        } else {
            Text(
                "No workspaces yet.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun SectionHeading(title: String) {
    // The top padding sets the gap between sections. Every heading in the body goes through this
    // one function, so changing it changes the spacing everywhere.
    Text(
        title,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 20.dp, bottom = 6.dp),
    )
}

/**
 * Edits name and notes as local drafts and sends both in one onSave call. The drafts use remember
 * without keys, so they are seeded once per showing of the dialog. They reset only when the parent
 * removes the dialog and shows it again.
 */
@Composable
private fun EditIdeaDialog(
    initialName: String,
    initialNotes: String,
    saving: Boolean,
    error: String?,
    onSave: (name: String, notes: String) -> Unit,
    onCancel: () -> Unit,
) {
    // Edits live only in these drafts until Save is pressed, so Cancel simply drops them.
    var name by remember { mutableStateOf(initialName) }
    var notes by remember { mutableStateOf(initialNotes) }

    // While a save is in progress, tapping outside or pressing back does nothing. The dialog can
    // only be closed once the save finishes or fails.
    AlertDialog(
        onDismissRequest = { if (!saving) onCancel() },
        title = { Text("Edit idea") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // The field is single-line and required: Save stays disabled while the name is
                // blank, for example "   ". Notes may be left empty.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving,
                    label = { Text("Name") },
                    singleLine = true,
                )
                // The notes field grows from 4 to 10 visible lines and scrolls inside itself after
                // that. The outer column also scrolls on short screens.
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    enabled = !saving,
                    label = { Text("Notes") },
                    maxLines = 10,
                    minLines = 4,
                )
                // The error comes from the view model's saveError. It stays visible until the
                // state clears it, even while the user keeps typing.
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
            TextButton(
                onClick = { onSave(name, notes) },
                enabled = !saving && name.isNotBlank(),
            ) { Text(if (saving) "Saving…" else "Save") }
        },
        dismissButton = {
            TextButton(onClick = onCancel, enabled = !saving) { Text("Cancel") }
        },
    )
}

/**
 * Pick a promotion target (project / work item / milestone / note), a target
 * project for every non-project kind, an editable title + body, and per-kind
 * extras: agent planning for a project, a kind and an optional workspace launch
 * for a work item, a target date for a milestone.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun PromoteIdeaDialog(
    idea: IdeaSummary,
    projects: List<PromoteTarget>,
    loadingProjects: Boolean,
    promoting: Boolean,
    error: String?,
    onPromote: (PromoteKind, String, String, String, String, Boolean, String, Boolean) -> Unit,
    onCancel: () -> Unit,
) {
    // Default to work-item promotion once the idea already has a project,
    // project promotion for one that doesn't.
    var kind by remember {
        // The default kind is chosen once, when the dialog first composes. Later changes to
        // promotedProjectId do not change it while the dialog is open.
        mutableStateOf(
            if (idea.promotedProjectId.isNotBlank()) PromoteKind.WORK_ITEM else PromoteKind.PROJECT
        )
    }
    var projectMenuExpanded by remember { mutableStateOf(false) }
    // Keyed on projects, so when the list changes the selection is worked out again and any manual
    // pick is lost. Example: the dialog opens with an empty list, giving "". When the list loads,
    // the choice becomes the idea's promoted project if listed, otherwise the first entry.
    var selectedProjectId by remember(projects) {
        // Prefer the idea's own promoted project, else the first one.
        mutableStateOf(
            projects.firstOrNull { it.id == idea.promotedProjectId }?.id
                ?: projects.firstOrNull()?.id
                ?: ""
        )
    }
    // The title is seeded from the idea name. Body prefers a non-blank dossier and falls back to
    // the notes, which is the same choice described in the project-kind hint below.
    var title by remember { mutableStateOf(idea.name) }
    var body by remember {
        mutableStateOf(if (idea.dossier.isNotBlank()) idea.dossier else idea.context)
    }
    // These per-kind extras keep their values when the kind chip changes, so switching back
    // restores what was entered.
    var workItemKind by remember { mutableStateOf("feature") }
    var autoPlan by remember { mutableStateOf(false) }
    var dueDate by remember { mutableStateOf("") }
    var launchWorkspace by remember { mutableStateOf(false) }

    // This is null when the id is "" or no longer in the list. In that case the picker button
    // reads "Choose a project".
    val selectedProject = projects.firstOrNull { it.id == selectedProjectId }
    // Every non-project kind needs a target project; a project kind needs none.
    val projectOk = kind == PromoteKind.PROJECT || selectedProjectId.isNotEmpty()
    // Notes are the only kind allowed a blank title. Confirm needs both checks to pass and no
    // promotion in flight. It always sends all eight values whatever kind is selected, so the
    // receiver must ignore extras that do not apply, such as a ticked launchWorkspace after
    // switching to Note.
    val titleOk = kind == PromoteKind.NOTE || title.isNotBlank()

    AlertDialog(
        onDismissRequest = { if (!promoting) onCancel() },
        title = { Text("Promote idea") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Chip order follows the order of PromoteKind's constants. Each chip shows
                    // that kind's label.
                    PromoteKind.values().forEach { k ->
                        FilterChip(
                            selected = kind == k,
                            onClick = { kind = k },
                            label = { Text(k.label) },
                            enabled = !promoting,
                        )
                    }
                }

                // The project picker is shown for every non-project kind.
                if (kind != PromoteKind.PROJECT) {
                    Text(
                        "Project",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 12.dp),
                    )
                    Box {
                        // The picker is disabled while promoting or while the list is empty. With
                        // an empty list that has finished loading, it reads "Choose a project" and
                        // projectOk stays false, so Promote stays disabled.
                        OutlinedButton(
                            onClick = { projectMenuExpanded = true },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !promoting && projects.isNotEmpty(),
                        ) {
                            Text(
                                if (loadingProjects) "Loading projects…"
                                else selectedProject?.name ?: "Choose a project"
                            )
                        }
                        // Picking an entry sets selectedProjectId and closes the menu. That
                        // selection lasts only until the projects list next changes.
                        DropdownMenu(
                            expanded = projectMenuExpanded,
                            onDismissRequest = { projectMenuExpanded = false },
                        ) {
                            projects.forEach { t ->
                                DropdownMenuItem(
                                    text = { Text(t.name) },
                                    onClick = {
                                        selectedProjectId = t.id
                                        projectMenuExpanded = false
                                    },
                                )
                            }
                        }
                    }
                }

                // The single title field serves as the project name for the project kind, and as
                // the item, milestone or note title for the others.
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    label = { Text(if (kind == PromoteKind.PROJECT) "Project name" else "Title") },
                    enabled = !promoting,
                    singleLine = true,
                )
                // The body field is hidden for the project kind, but body is still sent on confirm
                // with its seeded dossier or notes text.
                if (kind != PromoteKind.PROJECT) {
                    OutlinedTextField(
                        value = body,
                        onValueChange = { body = it },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        label = { Text(if (kind == PromoteKind.NOTE) "Note" else "Description") },
                        enabled = !promoting,
                        maxLines = 10,
                        minLines = 4,
                    )
                }

                // Per-kind extras.
                when (kind) {
                    // The hint uses the same dossier-or-notes test as the body's starting value.
                    // It describes which text the project is seeded from.
                    PromoteKind.PROJECT -> {
                        Text(
                            "The new project's context is seeded from this idea's ${if (idea.dossier.isNotBlank()) "dossier." else "notes."}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                        // Tapping the whole row toggles the flag, as well as tapping the checkbox
                        // itself. Both are blocked while promoting.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !promoting) { autoPlan = !autoPlan }
                                .padding(top = 4.dp),
                        ) {
                            Checkbox(
                                checked = autoPlan,
                                onCheckedChange = { autoPlan = it },
                                enabled = !promoting,
                            )
                            Text(
                                "Have the agent plan milestones and work items",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                    PromoteKind.WORK_ITEM -> {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            modifier = Modifier.padding(top = 8.dp),
                        ) {
                            // These chips are separate from the kind chips above. Choosing one
                            // only sets workItemKind.
                            WORK_ITEM_KINDS.forEach { k ->
                                FilterChip(
                                    selected = workItemKind == k,
                                    onClick = { workItemKind = k },
                                    label = { Text(k) },
                                    enabled = !promoting,
                                )
                            }
                        }
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !promoting) { launchWorkspace = !launchWorkspace }
                                .padding(top = 4.dp),
                        ) {
                            // This flag only reaches the view model through the confirm call. The
                            // dialog itself launches nothing.
                            Checkbox(
                                checked = launchWorkspace,
                                onCheckedChange = { launchWorkspace = it },
                                enabled = !promoting,
                            )
                            Text(
                                "Launch a workspace on it now",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                    PromoteKind.MILESTONE -> {
                        // The date is free text. This dialog does not check its format, so
                        // whatever is typed is sent unchanged, including "".
                        OutlinedTextField(
                            value = dueDate,
                            onValueChange = { dueDate = it },
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                            label = { Text("Target date (optional, YYYY-MM-DD)") },
                            enabled = !promoting,
                            singleLine = true,
                        )
                    }
                    PromoteKind.NOTE -> Unit // title+body is all a note needs.
                }

                // The error is the view model's promoteError, shown under the per-kind extras.
                // Changing kind or fields does not clear it.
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
            TextButton(
                onClick = {
                    onPromote(
                        kind,
                        selectedProjectId,
                        title,
                        body,
                        workItemKind,
                        launchWorkspace,
                        dueDate,
                        autoPlan,
                    )
                },
                enabled = !promoting && projectOk && titleOk,
            ) { Text(if (promoting) "Promoting…" else "Promote") }
        },
        dismissButton = {
            TextButton(onClick = onCancel, enabled = !promoting) { Text("Cancel") }
        },
    )
}
