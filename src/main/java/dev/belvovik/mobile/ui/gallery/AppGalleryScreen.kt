package dev.belvovik.mobile.ui.gallery

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.belvovik.mobile.install.InstallPhase
import dev.belvovik.mobile.install.InstallTask
import dev.belvovik.mobile.ui.common.MenuIconButton
import dev.belvovik.mobile.ui.common.SortMenuButton

/** The apps the server hosts, as a grid of cards sorted by the chosen field. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppGalleryScreen(viewModel: AppGalleryViewModel, onOpenDrawer: () -> Unit) {
    val state = viewModel.state.collectAsStateWithLifecycle()
    val installTasks = viewModel.installTasks.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val expandedIds = remember { mutableStateListOf<String>() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = galleryTitle,
                navigationIcon = { MenuIconButton(onOpenDrawer) },
                actions = {
                    SortMenuButton(
                        options = AppSortField.entries.map { it to it.label },
                        selectedField = state.value.sortField,
                        direction = state.value.sortDirection,
                        onSelect = viewModel::setSort,
                    )
                },
            )
        },
    ) { inner ->
        val modifier = Modifier.fillMaxSize().padding(inner)
        val s = state.value
        when {
            s.loading && s.apps.isEmpty() -> Box(modifier, contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            s.error != null && s.apps.isEmpty() -> Column(
                modifier = modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(s.error, color = MaterialTheme.colorScheme.error)
                Button(onClick = viewModel::refresh, content = retryLabel)
            }
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 300.dp),
                modifier = modifier,
                contentPadding = PaddingValues(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = remember(viewModel) {
                    AppGalleryGridContent(state, context, expandedIds, installTasks, viewModel)
                },
            )
        }
    }
}

/**
 * One app: its icon (with the installed badge), name, version and size, the install progress, one
 * action by state and, when expanded, its changelog.
 */
@Composable
internal fun AppCard(
    app: MobileAppSummary,
    installTask: InstallTask?,
    isSelf: Boolean,
    expanded: Boolean,
    onToggleExpanded: () -> Unit,
    onInstall: () -> Unit,
    onOpen: () -> Unit,
    onCancel: () -> Unit,
    onReview: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val phase = installTask?.phase
    val action = when (phase) {
        null -> CardAction.IDLE
        is InstallPhase.Downloading -> CardAction.CANCEL
        // Once PackageInstaller holds the bytes there is nothing left to cancel.
        InstallPhase.Installing -> CardAction.CANCEL_DISABLED
        InstallPhase.AwaitingConfirmation -> CardAction.REVIEW
        InstallPhase.Installed -> CardAction.OPEN
        is InstallPhase.Failed -> CardAction.RETRY
    }
    Card(modifier.fillMaxWidth()) {
        Column(
            Modifier.clickable(onClick = onToggleExpanded).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                AppIcon(app)
                Column(Modifier.weight(1f)) {
                    Text(app.label, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        listOf(app.projectName, "v${app.versionName}", formatSize(app.sizeBytes))
                            .filter { it.isNotBlank() }.joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            when (phase) {
                is InstallPhase.Downloading -> {
                    val fraction = phase.fraction
                    if (fraction != null) {
                        LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth())
                    } else {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                }
                InstallPhase.Installing, InstallPhase.AwaitingConfirmation ->
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                is InstallPhase.Failed -> Text(phase.message, color = MaterialTheme.colorScheme.error)
                else -> Unit
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                when (action) {
                    CardAction.IDLE -> when {
                        app.hasUpdate -> Button(onClick = onInstall, content = updateLabel)
                        // This app is already open, so it offers no Open of its own.
                        app.isInstalled -> if (!isSelf) FilledTonalButton(onClick = onOpen, content = openLabel)
                        else -> Button(onClick = onInstall, content = installLabel)
                    }
                    CardAction.CANCEL, CardAction.CANCEL_DISABLED ->
                        OutlinedButton(onClick = onCancel, enabled = action == CardAction.CANCEL, content = cancelLabel)
                    CardAction.REVIEW -> Button(onClick = onReview, content = reviewLabel)
                    // Opening the freshly installed app also drops its finished task.
                    CardAction.OPEN -> if (!isSelf) {
                        FilledTonalButton(onClick = { onDismiss(); onOpen() }, content = openAfterInstallLabel)
                    }
                    CardAction.RETRY -> Button(onClick = onInstall, content = retryInstallLabel)
                }
            }
            if (expanded && app.changelog.isNotBlank()) {
                Text(app.changelog, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** The installed icon, or the label's first letter, with the installed badge in its corner. */
@Composable
private fun AppIcon(app: MobileAppSummary) {
    Box(Modifier.size(48.dp)) {
        val icon = app.installedIcon
        if (icon != null) {
            Image(icon, contentDescription = null, modifier = Modifier.fillMaxSize())
        } else {
            Surface(Modifier.fillMaxSize(), RoundedCornerShape(12.dp), MaterialTheme.colorScheme.surfaceVariant) {
                Box(contentAlignment = Alignment.Center) { Text(app.label.take(1).uppercase()) }
            }
        }
        AnimatedVisibility(
            visible = app.isInstalled,
            modifier = Modifier.align(Alignment.BottomEnd),
            content = installedBadge,
        )
    }
}

/** 94 bytes reads "94 B", 2,500,000 "2.4 MB". */
private fun formatSize(bytes: Long): String = when {
    bytes >= 1_048_576 -> "%.1f MB".format(bytes / 1_048_576.0)
    bytes >= 1024 -> "%.0f KB".format(bytes / 1024.0)
    else -> "$bytes B"
}
