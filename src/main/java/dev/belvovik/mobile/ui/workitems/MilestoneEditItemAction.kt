/*
 * Binds an item to the view model's edit request; each call forwards that item.
 */
package dev.belvovik.mobile.ui.workitems

/** Requests editing the item. */
internal class MilestoneEditItemAction(
    private val viewModel: WorkItemsListViewModel,
    private val item: WorkItemSummary,
) : () -> Unit {
    override fun invoke() {
        viewModel.requestEdit(item)
    }
}
