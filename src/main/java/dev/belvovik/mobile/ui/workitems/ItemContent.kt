/*
 * Renders the flat list's row at an index: flags come from shared UI state, and each action is
 * bound to that row's item.
 */
package dev.belvovik.mobile.ui.workitems

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Row slot of the flat list: renders the item at the given index. */
class ItemContent(
    private val items: List<WorkItemSummary>,
    private val state: State<WorkItemsListUiState>,
    private val viewModel: WorkItemsListViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // Reading state.value here makes the row recompose when launchingItemId or deletingItemId
        // changes; a flag is true only when that id equals item.id.
        WorkItemRow(
            item = item,
            isLaunching = state.value.launchingItemId == item.id,
            isDeleting = state.value.deletingItemId == item.id,
            onLaunch = LaunchItemAction(viewModel, item),
            onEdit = EditItemAction(viewModel, item),
            onDelete = DeleteItemAction(viewModel, item),
        )
    }
}
