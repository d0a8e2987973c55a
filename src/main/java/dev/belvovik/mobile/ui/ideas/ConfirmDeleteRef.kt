/*
 * Wraps confirmDelete as a no-argument click callback for ConfirmDeleteButton.
 */
package dev.belvovik.mobile.ui.ideas

internal class ConfirmDeleteRef(private val viewModel: IdeasListViewModel) : () -> Unit {
    override fun invoke() = viewModel.confirmDelete()
}
