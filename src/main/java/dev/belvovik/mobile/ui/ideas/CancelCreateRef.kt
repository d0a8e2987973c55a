/*
 * Adapts the view model's cancelCreate call into a plain no-argument callback.
 */
package dev.belvovik.mobile.ui.ideas

internal class CancelCreateRef(private val viewModel: IdeasListViewModel) : () -> Unit {
    override fun invoke() = viewModel.cancelCreate()
}
