package dev.belvovik.mobile.ui.ideas

/**
 * Forwards to cancelDelete like CancelDeleteRef; used as the Cancel button's onClick.
 */
internal class CancelDeleteRef2(private val viewModel: IdeasListViewModel) : () -> Unit {
    override fun invoke() = viewModel.cancelDelete()
}
