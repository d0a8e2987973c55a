/*
 * Exposes the view model's toggleActivity as a callback that takes an id.
 */
package dev.belvovik.mobile.ui.thread

internal class ToggleActivityFunction(
    private val viewModel: WorkspaceThreadViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) = viewModel.toggleActivity(id)
}
