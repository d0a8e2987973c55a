/*
 * Binds an item to the view model's delete request; each invocation forwards that same item.
 */
package dev.belvovik.mobile.ui.workitems

/** Requests deletion of the item. */
internal class MilestoneDeleteItemAction(
    private val viewModel: WorkItemsListViewModel,
    private val item: WorkItemSummary,
) : () -> Unit {
    override fun invoke() {
        viewModel.requestDelete(item)
    }
}
