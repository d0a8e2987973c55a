package dev.belvovik.mobile.ui.thread

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import dev.belvovik.mobile.R
import dev.belvovik.mobile.ui.elevation.ElevationRequestUi

/**
 * One workspace's conversation: the thread grouped by day, the pending elevation requests of this
 * workspace, and a composer with attachments, Send and (while a turn runs) Stop.
 *
 * @param title the title the caller knows; the loaded workspace's own title wins once it arrives.
 * @param onOpenProject called with (projectId, projectName) from the name info.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WorkspaceThreadScreen(
    viewModel: WorkspaceThreadViewModel,
    title: String,
    onBack: () -> Unit,
    onOpenProject: (id: String, name: String) -> Unit,
) {
    val state = viewModel.state.collectAsStateWithLifecycle()
    val ui = state.value
    val fullTitle = ui.title.ifBlank { title }
    val showNameInfo = remember { mutableStateOf(false) }
    val confirmStop = remember { mutableStateOf(false) }
    // Follows new items while the user is at the bottom; scrolling up turns it off.
    val follow = remember { mutableStateOf(true) }
    val listState = rememberLazyListState()
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents(), remember(viewModel) { AddAttachmentsRef(viewModel) })

    // The list is laid out bottom-up, so the newest item is index 0.
    val items = remember(ui.entries, ui.liveStatus) { buildThreadItems(ui.entries, ui.liveStatus).asReversed() }
    LaunchedEffect(listState) { snapshotFlow(CanScrollBackward(listState)).collect(FollowOnIdle(follow)) }
    LaunchedEffect(listState) { listState.interactionSource.interactions.collect(DragEndFollow(listState, follow)) }
    LaunchedEffect(items.size, items.firstOrNull()?.key) {
        if (follow.value && items.isNotEmpty()) listState.scrollToItem(0)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { remember(fullTitle, state) { TitleBarContent(fullTitle, state) }() },
                navigationIcon = { remember(onBack) { BackButtonContent(onBack) }() },
                actions = { remember { NameInfoActions(showNameInfo) }(this) },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                if (ui.loading && ui.entries.isEmpty()) {
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                }
                val toggle = remember(viewModel) { ToggleActivityFunction(viewModel) }
                val content = ThreadItemContent(items, maxWidth * 0.8f, maxWidth * 0.9f, ui.expandedActivity, toggle)
                LazyColumn(
                    state = listState,
                    reverseLayout = true,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    items(
                        count = items.size,
                        key = ItemKeyLambda({ (it as ThreadItem).key }, items),
                        contentType = ItemContentTypeLambda({ it?.javaClass }, items),
                    ) { index -> content(this, index) }
                }
            }
            val approve = remember(viewModel) { ApproveApprovalFunction(viewModel) }
            val deny = remember(viewModel) { DenyApprovalFunction(viewModel) }
            ui.pendingApprovals.forEach { request ->
                ApprovalCard(request, request.id in ui.decidingApprovalIds, approve, deny)
            }
            ui.error?.let {
                Text(
                    it,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            AttachmentChipRow(ui.attachments, remember(viewModel) { RemoveAttachmentRef(viewModel) }, Modifier.padding(horizontal = 12.dp))
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { launcher.launch("*/*") }) {
                    Icon(Icons.Default.Add, contentDescription = "Add attachment")
                }
                OutlinedTextField(
                    value = ui.promptText,
                    onValueChange = remember(viewModel) { UpdatePromptRef(viewModel) },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Message") },
                    maxLines = 5,
                )
                // One turn at a time: while a turn is live the send button gives way to Stop.
                if (ui.liveStatus != null) {
                    IconButton(onClick = remember { ShowStopConfirm(confirmStop) }) {
                        Icon(Icons.Default.Stop, contentDescription = "Stop", tint = MaterialTheme.colorScheme.error)
                    }
                } else {
                    TextButton(onClick = FollowAndSend(viewModel, follow), enabled = ui.canSend && !ui.sending) {
                        Text("Send")
                    }
                }
            }
        }
    }

    if (showNameInfo.value) {
        val hide = remember { HideNameInfo(showNameInfo) }
        AlertDialog(
            onDismissRequest = hide,
            title = { Text(fullTitle) },
            text = { Text(if (ui.projectName.isBlank()) "Workspace" else "Workspace in ${ui.projectName}") },
            confirmButton = {
                TextButton(onClick = OpenProjectInfo(onOpenProject, showNameInfo, state), enabled = ui.projectId.isNotBlank()) {
                    Text("Open project")
                }
            },
            dismissButton = { TextButton(onClick = hide) { Text("Close") } },
        )
    }
    if (confirmStop.value) {
        val dismiss = remember { ConfirmStopDismiss(confirmStop) }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("Stop the running turn?") },
            text = { Text("The agent stops where it is; what it did so far stays.") },
            confirmButton = { TextButton(onClick = ConfirmStopAndCancel(viewModel, confirmStop)) { Text("Stop") } },
            dismissButton = { TextButton(onClick = dismiss) { Text("Keep going") } },
        )
    }
}

/** The workspace title, with the live turn's status under it. */
@Composable
fun ThreadTitle(fullTitle: String, liveStatus: String?) {
    Column {
        Text(fullTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (liveStatus != null) {
            Text(
                if (liveStatus == "queued") "Queued" else "Working…",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/** A date separator between messages. */
@Composable
fun DayDivider(label: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        HorizontalDivider(Modifier.weight(1f))
        Text(
            label,
            modifier = Modifier.padding(horizontal = 8.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        HorizontalDivider(Modifier.weight(1f))
    }
}

/** One message: the user's on the right, the agent's and error notes on the left. */
@Composable
fun BubbleRow(item: ThreadItem.Bubble, maxWidth: Dp) {
    val colors = MaterialTheme.colorScheme
    val (background, content) = when {
        item.mine -> colors.primaryContainer to colors.onPrimaryContainer
        item.entry is ThreadEntry.ErrorNote -> colors.errorContainer to colors.onErrorContainer
        else -> colors.surfaceVariant to colors.onSurfaceVariant
    }
    Column(
        Modifier.fillMaxWidth().padding(top = if (item.firstInRun) 8.dp else 2.dp),
        horizontalAlignment = if (item.mine) Alignment.End else Alignment.Start,
    ) {
        Surface(
            color = background,
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier.widthIn(max = maxWidth),
        ) {
            MessageContent(item.entry.text, content, Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
        }
        item.time?.let {
            Text(
                it,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
                style = MaterialTheme.typography.labelSmall,
                color = colors.onSurfaceVariant,
            )
        }
    }
}

/** A run of agent activity: one summary line that expands to the tool calls and their results. */
@Composable
fun ActivityGroupRow(group: ThreadItem.ActivityGroup, expanded: Boolean, onToggle: () -> Unit) {
    val steps = group.actionCount
    val summary = buildString {
        append(if (group.live) "Working" else "Activity")
        if (steps > 0) append(" · $steps ${if (steps == 1) "step" else "steps"}")
        if (group.failedCount > 0) append(" · ${group.failedCount} failed")
    }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
            .clickable(onClick = onToggle)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (group.live) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            } else {
                Icon(painterResource(R.drawable.ic_wrench), contentDescription = null, Modifier.size(16.dp))
            }
            Spacer(Modifier.width(8.dp))
            Text(summary, Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
            Icon(if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = null)
        }
        if (expanded) {
            group.lines.forEach { note ->
                val line = describeActivityLine(note)
                val tint = if (line.failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                Row(Modifier.padding(start = if (line.isResult) 24.dp else 0.dp, top = 6.dp)) {
                    Icon(painterResource(line.icon), contentDescription = null, Modifier.size(16.dp), tint = tint)
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text(line.label, style = MaterialTheme.typography.bodySmall, color = tint)
                        line.gloss?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
                        (line.code ?: line.detail)?.let {
                            Text(it, style = MaterialTheme.typography.labelSmall, fontFamily = FontFamily.Monospace, maxLines = 4, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
    }
}

/** Shown at the thread's tail while a turn is queued or running. */
@Composable
fun TypingRow(queued: Boolean) {
    Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
        Text(
            if (queued) "Waiting to start…" else "Working…",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** An image from a message, full screen on black; [title] is its alt text. */
@Composable
fun ImageViewerDialog(url: String, title: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val auth = LocalMediaAuth.current
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            AsyncImage(
                model = remember(url, auth) { chatImageRequest(context, url, auth) },
                contentDescription = title.ifBlank { null },
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize(),
            )
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f).padding(start = 8.dp), color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
                }
            }
        }
    }
}

/** A pending elevation request of this workspace, decided in place. */
@Composable
private fun ApprovalCard(request: ElevationRequestUi, deciding: Boolean, onApprove: (String) -> Unit, onDeny: (String) -> Unit) {
    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Approval needed · ${request.risk} risk", style = MaterialTheme.typography.labelLarge)
            Text(request.action, style = MaterialTheme.typography.bodyMedium, fontFamily = FontFamily.Monospace)
            if (request.reason.isNotBlank()) Text(request.reason, style = MaterialTheme.typography.bodySmall)
            Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { onDeny(request.id) }, enabled = !deciding) { Text("Deny") }
                Button(onClick = { onApprove(request.id) }, enabled = !deciding) { Text("Approve") }
            }
        }
    }
}
