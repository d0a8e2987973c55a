/*
 * Draws the top bar's filter, sort, group-by and refresh controls from the current UI state, each
 * paired with a setter object that passes the user's choice back to the view model.
 */
package dev.belvovik.mobile.ui.workitems

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import dev.belvovik.mobile.ui.common.FilterMenuButton
import dev.belvovik.mobile.ui.common.RefreshIconButton
import dev.belvovik.mobile.ui.common.SortMenuButton

/** Trailing top-bar actions: filter, sort, group-by, refresh. */
internal class TopBarActions(
    private val viewModel: WorkItemsListViewModel,
    private val state: State<WorkItemsListUiState>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Pairs each status with its label; getValue throws if a status has no label.
        val statusOptions = WORK_ITEM_STATUSES.map { it to WORK_ITEM_STATUS_LABELS.getValue(it) }
        FilterMenuButton(statusOptions, state.value.statusFilter, "All statuses", StatusFilterSetter(viewModel))
        // Options follow the enum's declaration order.
        val sortOptions = WorkItemSortField.entries.map { it to it.label }
        SortMenuButton(sortOptions, state.value.sortField, state.value.sortDirection, SortSetter(viewModel))
        GroupByMilestoneToggleButton(state.value.groupByMilestone, GroupByMilestoneToggle(viewModel))
        RefreshIconButton(RefreshAction(viewModel))
    }
}
