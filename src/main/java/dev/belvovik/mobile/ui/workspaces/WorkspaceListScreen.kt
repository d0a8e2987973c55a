/*
 * Shows the workspace list held by WorkspaceListViewModel. The screen collects the view model's
 * state flow and draws one of four bodies from it. Every top-bar control (status filter, sort
 * field and direction, refresh) only calls back into the view model, which publishes a new state
 * that recomposes the screen. Tapping a row hands the workspace's id and title to the caller's
 * navigation callback, and the screen keeps no state of its own.
 */
package dev.belvovik.mobile.ui.workspaces

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.belvovik.mobile.ui.common.ErrorRetry
import dev.belvovik.mobile.ui.common.FilterMenuButton
import dev.belvovik.mobile.ui.common.MenuIconButton
import dev.belvovik.mobile.ui.common.RefreshIconButton
import dev.belvovik.mobile.ui.common.SortMenuButton

/**
 * Every workspace, filtered by status and sorted as last chosen, with running and waiting marks;
 * a tap opens the workspace's thread.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WorkspaceListScreen(
    viewModel: WorkspaceListViewModel,
    onOpenDrawer: () -> Unit,
    onOpenWorkspace: (workspaceId: String, workspaceTitle: String) -> Unit,
) {
    // Collection pauses while the lifecycle is below started, so a screen in the background
    // doesn't recompose on each new state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The filter menu pairs each status with its label through getValue, which throws if a status
    // has no label. The sort menu offers every WorkspaceSortField with its label and shows the
    // current direction.
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsWorkspaceListScreenKt.workspacesTitle,
                navigationIcon = { MenuIconButton(onOpenDrawer) },
                actions = {
                    FilterMenuButton(
                        options = WORKSPACE_STATUSES.map { it to WORKSPACE_STATUS_LABELS.getValue(it) },
                        selected = state.statusFilter,
                        allLabel = "All statuses",
                        onSelect = viewModel::setStatusFilter,
                    )
                    SortMenuButton(
                        options = WorkspaceSortField.entries.map { it to it.label },
                        selectedField = state.sortField,
                        direction = state.sortDirection,
                        onSelect = viewModel::setSort,
                    )
                    RefreshIconButton(viewModel::refresh)
                },
            )
        },
    ) { inner ->
        Box(Modifier.fillMaxSize().padding(inner)) {
            // Branches are tried in order, so the spinner and the error only replace the body
            // while there are no rows. With rows already on screen, a reload or a failed refresh
            // leaves the list in place.
            when {
                state.loading && state.workspaces.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                // An error reaches this branch only when loading has not already matched with an
                // empty list.
                state.error != null && state.workspaces.isEmpty() -> ErrorRetry(
                    state.error.orEmpty(),
                    viewModel::refresh,
                    Modifier.align(Alignment.Center),
                    label = ComposableSingletonsWorkspaceListScreenKt.retryLabel,
                )
                // totalCount counts before the filter, so it tells a filter that hides all apart.
                state.workspaces.isEmpty() -> Text(
                    if (state.totalCount > 0) "No workspaces with this status." else "No workspaces yet.",
                    Modifier.align(Alignment.Center),
                )
                else -> LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying by id keeps each row's identity when a new sort or filter reorders
                    // the list, so rows move instead of being recomposed as other workspaces.
                    items(state.workspaces, key = { it.id }) { ws ->
                        WorkspaceRow(workspace = ws, onClick = { onOpenWorkspace(ws.id, ws.title) })
                    }
                }
            }
        }
    }
}
