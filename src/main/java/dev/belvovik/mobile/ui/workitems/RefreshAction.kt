/*
 * A callable object, so the refresh can be passed wherever a plain no-argument callback is
 * expected.
 */
package dev.belvovik.mobile.ui.workitems

/** Reloads the work-item list. */
internal class RefreshAction(
    private val viewModel: WorkItemsListViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
