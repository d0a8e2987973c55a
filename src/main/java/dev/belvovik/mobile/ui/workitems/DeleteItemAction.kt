/*
 * Binds an item to the view model's delete request as a no-argument callback.
 */
package dev.belvovik.mobile.ui.workitems

/** Requests deletion of the item. */
internal class DeleteItemAction(
    private val viewModel: WorkItemsListViewModel,
    private val item: WorkItemSummary,
) : () -> Unit {
    override fun invoke() {
        viewModel.requestDelete(item)
    }
}
