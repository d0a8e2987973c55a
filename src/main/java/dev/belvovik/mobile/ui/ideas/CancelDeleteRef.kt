/*
 * Wraps cancelDelete as a no-argument callback, which CancelDeleteButton uses as its onClick.
 */
package dev.belvovik.mobile.ui.ideas

internal class CancelDeleteRef(private val viewModel: IdeasListViewModel) : () -> Unit {
    override fun invoke() = viewModel.cancelDelete()
}
