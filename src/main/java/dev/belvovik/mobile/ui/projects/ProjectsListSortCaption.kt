/*
 * Renders SortCaption from the observed UI state: the number of projects plus the current sort
 * field and direction.
 */
package dev.belvovik.mobile.ui.projects

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Sort/count caption shown as a list item. */
internal class ProjectsListSortCaption(private val state: State<ProjectsListUiState>) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        // Reading state.value here recomposes the caption whenever the project list or the sort
        // settings change.
        SortCaption(
            count = state.value.projects.size,
            sortField = state.value.sortField,
            sortDirection = state.value.sortDirection,
        )
    }
}
