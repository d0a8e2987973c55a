package dev.belvovik.mobile.ui.projects

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset

internal class ProjectsListContent(
    private val state: State<ProjectsListUiState>,
    private val viewModel: ProjectsListViewModel,
    private val onOpenProject: (id: String, worktreeID: String) -> Unit,
    private val onNewWorkspace: (id: String, repoId: String) -> Unit,
    private val introPlayed: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    /**
     * animateItem replaced the experimental animateItemPlacement; only its placement part is used.
     */
    @OptIn(ExperimentalFoundationApi::class)
    override fun invoke(lazyColumn: LazyListScope) {
        // The fixed key "sort-caption" shares the key space with project ids, so no project id may
        // equal it.
        lazyColumn.item(key = "sort-caption") {
            ProjectsListSortCaption(state)(this)
        }
        // Rows are keyed by summary.id, so ids must be unique, because Compose throws on duplicate
        // keys. Keys also let animateItem follow a project when the sort order changes.
        lazyColumn.itemsIndexed(
            items = state.value.projects,
            key = ProjectsListItemKey,
        ) { index, summary ->
            val treatAs = viewModel.authorizationHeader
            // Stable callbacks. Keying on the callback and summary means
            // rows whose data didn't change keep the same lambda
            // instance, so ProjectCard can skip recomposition.
            val openProject = remember(onOpenProject, summary) { ProjectsListOpenProject(onOpenProject, summary) }
            val newWorkspace = remember(onNewWorkspace, summary) { ProjectsListNewWorkspace(onNewWorkspace, summary) }
            // The entrance effect is active only while introPlayed is false, and each row passes
            // its index to it.
            ProjectCard(
                summary = summary,
                authorizationHeader = treatAs,
                onOpenProject = openProject,
                onNewWorkspace = newWorkspace,
                modifier = Modifier
                    .animateItem(
                        fadeInSpec = null,
                        fadeOutSpec = null,
                        placementSpec = spring(
                            dampingRatio = Spring.DampingRatioLowBouncy,
                            stiffness = Spring.StiffnessMediumLow,
                            visibilityThreshold = IntOffset.VisibilityThreshold,
                        ),
                    )
                    .entrance(
                        active = !introPlayed.value,
                        index = index,
                    ),
            )
        }
    }
}
