package dev.belvovik.mobile.ui.projects

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.belvovik.mobile.ui.common.ErrorRetry
import dev.belvovik.mobile.ui.common.SortDirection
import dev.belvovik.mobile.ui.common.formatRelativeTime
import kotlinx.coroutines.delay

/**
 * All projects as cards, with a search box, a sort menu and refresh. The cards rise in once, the
 * first time the list shows.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectsListScreen(
    vm: ProjectsListViewModel,
    onOpenDrawer: () -> Unit,
    onOpenProject: (id: String, name: String) -> Unit,
    onNewWorkspace: (id: String, name: String) -> Unit,
) {
    // Kept as a State, not read here, so the pieces below read it where they draw.
    val state = vm.state.collectAsStateWithLifecycle()
    // Saveable, so the entrance does not replay on return from a project.
    val introPlayed = rememberSaveable(init = IntroPlayedInitializer)
    LaunchedEffect(state.value.projects.isNotEmpty()) {
        // The flag turns once the first cards had the time to rise in.
        if (state.value.projects.isNotEmpty()) {
            delay(1_000)
            introPlayed.value = true
        }
    }
    val topBarActions = remember(vm, state) { ProjectsListTopBarActions(vm, state) }
    val navIcon = remember(onOpenDrawer) { ProjectsListNavIcon(onOpenDrawer) }
    val clearQueryButton = remember(state, vm) { ProjectsListClearQueryButton(state, vm) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Projects") },
                navigationIcon = { navIcon() },
                actions = { topBarActions(this) },
            )
        },
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            OutlinedTextField(
                value = state.value.query,
                onValueChange = remember(vm) { ProjectsListSetQuery(vm) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text("Search projects") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                trailingIcon = { clearQueryButton() },
                singleLine = true,
            )
            Box(Modifier.fillMaxSize()) {
                when {
                    state.value.loading && state.value.projects.isEmpty() ->
                        CircularProgressIndicator(Modifier.align(Alignment.Center))
                    state.value.error != null && state.value.projects.isEmpty() -> ErrorRetry(
                        state.value.error.orEmpty(),
                        remember(vm) { ProjectsListRefreshAction(vm) },
                        Modifier.align(Alignment.Center),
                    )
                    else -> LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        content = ProjectsListContent(state, vm, onOpenProject, onNewWorkspace, introPlayed),
                    )
                }
            }
        }
    }
}

/** One project: avatar, name, subtitle, stats, and its two actions. Tapping the card opens it. */
@Composable
fun ProjectCard(
    summary: ProjectSummary,
    authorizationHeader: String?,
    onOpenProject: () -> Unit,
    onNewWorkspace: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // 0 at rest, 1 held down; the layer scales and tilts the card by it.
    val press = animateFloatAsState(if (pressed) 1f else 0f, label = "press")
    Card(
        modifier = modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .graphicsLayer(ProjectCardGraphicsLayer(press))
            .clickable(interactionSource = interaction, indication = null, onClick = onOpenProject),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ProjectAvatar(
                    name = summary.name,
                    icon = summary.icon,
                    iconUrl = summary.iconUrl,
                    authorizationHeader = authorizationHeader.orEmpty(),
                )
                Column(Modifier.padding(start = 12.dp).weight(1f)) {
                    Text(summary.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (summary.subtitle.isNotBlank()) {
                        Text(
                            summary.subtitle,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // Without dashboard stats only the age shows.
            val stats = summary.stats
            val line = listOfNotNull(
                stats?.let { "${it.workspaceCount} workspaces" },
                stats?.let { "${it.openTaskCount} open · ${it.doneTaskCount} done" },
                formatRelativeTime(summary.lastActivity).ifEmpty { null },
            ).joinToString("  ·  ")
            if (line.isNotEmpty()) {
                Text(
                    line,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onNewWorkspace) { Text("New workspace") }
                TextButton(onClick = onOpenProject) { Text("Open") }
            }
        }
    }
}

/** "N projects" and the active sort, which slides over when the sort changes. */
@Composable
fun SortCaption(count: Int, sortField: ProjectSortField, sortDirection: SortDirection) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            if (count == 1) "1 project" else "$count projects",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        AnimatedContent(targetState = sortField to sortDirection, transitionSpec = SortCaptionTransition, label = "sort") { (field, direction) ->
            Text(
                "${field.label} ${if (direction == SortDirection.ASCENDING) "↑" else "↓"}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/**
 * While [active], the row fades and rises into place, each [index] a little after the one above;
 * once inactive it stays where it is.
 */
fun Modifier.entrance(active: Boolean, index: Int): Modifier = if (!active) this else composed {
    val progress = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // Rows far down the list start with the tenth, so none waits long.
        progress.animateTo(1f, tween(durationMillis = 400, delayMillis = 60 * index.coerceAtMost(10)))
    }
    graphicsLayer {
        alpha = progress.value
        translationY = (1f - progress.value) * 24.dp.toPx()
    }
}
