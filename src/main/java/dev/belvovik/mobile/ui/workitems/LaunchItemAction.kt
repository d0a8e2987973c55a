/*
 * Binds an item to the view model's launchItem call as a no-argument callback.
 */
package dev.belvovik.mobile.ui.workitems

/** Launches the item. */
internal class LaunchItemAction(
    private val viewModel: WorkItemsListViewModel,
    private val item: WorkItemSummary,
) : () -> Unit {
    override fun invoke() {
        viewModel.launchItem(item)
    }
}
