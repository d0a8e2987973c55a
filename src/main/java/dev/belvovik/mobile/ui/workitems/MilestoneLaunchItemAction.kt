/*
 * Binds an item to the view model's launchItem call; each call forwards that item.
 */
package dev.belvovik.mobile.ui.workitems

/** Launches the item. */
internal class MilestoneLaunchItemAction(
    private val viewModel: WorkItemsListViewModel,
    private val item: WorkItemSummary,
) : () -> Unit {
    override fun invoke() {
        viewModel.launchItem(item)
    }
}
