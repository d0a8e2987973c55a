/*
 * Binds an item to the view model's edit request as a no-argument callback.
 */
package dev.belvovik.mobile.ui.workitems

/** Requests editing the item. */
internal class EditItemAction(
    private val viewModel: WorkItemsListViewModel,
    private val item: WorkItemSummary,
) : () -> Unit {
    override fun invoke() {
        viewModel.requestEdit(item)
    }
}
