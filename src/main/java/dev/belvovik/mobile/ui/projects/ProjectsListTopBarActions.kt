/*
 * Fills a top bar's action row with a sort menu that reflects the observed sort field and
 * direction, and a refresh button, and sends both actions to the ViewModel.
 */
package dev.belvovik.mobile.ui.projects

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import dev.belvovik.mobile.ui.common.RefreshIconButton
import dev.belvovik.mobile.ui.common.SortMenuButton

/** Top-bar actions: sort menu and refresh button. */
internal class ProjectsListTopBarActions(
    private val viewModel: ProjectsListViewModel,
    private val state: State<ProjectsListUiState>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The options pair every ProjectSortField entry with its label, in declaration order, and
        // a selection goes to setSort.
        SortMenuButton(
            options = ProjectSortField.entries.map { f -> f to f.label },
            selectedField = state.value.sortField,
            direction = state.value.sortDirection,
            onSelect = viewModel::setSort,
        )
        RefreshIconButton(onClick = viewModel::refresh)
    }
}
