/*
 * Function object that asks the view model to reload the ideas list.
 */
package dev.belvovik.mobile.ui.ideas

/** Refreshes the ideas list. */
internal class IdeasListRefreshAction(
    private val viewModel: IdeasListViewModel,
) : () -> Unit {

    override fun invoke(): Unit = viewModel.refresh()
}
