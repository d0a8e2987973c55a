package dev.belvovik.mobile.ui.projects

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import dev.belvovik.mobile.ui.common.RefreshIconButton
import dev.belvovik.mobile.ui.common.SortMenuButton

/** Top-bar actions: sort menu and refresh button. */
private class ProjectsListTopBarActions(
    private val viewModel: ProjectsListViewModel,
    private val state: State<ProjectsListUiState>,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Offers every ProjectSortField entry with its label. Field and direction are read from
        // state here, so a sort change recomposes the menu.
        SortMenuButton(
            options = ProjectSortField.entries.map { f -> f to f.label },
            currentField = state.value.sortField,
            currentDir = state.value.sortDirection,
            onSort = viewModel::setSort,
        )
        RefreshIconButton(onRefresh = viewModel::refresh)
    }
}
