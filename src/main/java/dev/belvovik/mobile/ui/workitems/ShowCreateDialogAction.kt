/*
 * A no-argument callback that forwards to the view model's showCreateDialog.
 */
package dev.belvovik.mobile.ui.workitems

/** Opens the create dialog. */
internal class ShowCreateDialogAction(
    private val viewModel: WorkItemsListViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.showCreateDialog()
    }
}
