/*
 * Exposes the view model's denyApproval as a callback that takes an id.
 */
package dev.belvovik.mobile.ui.thread

internal class DenyApprovalFunction(
    private val viewModel: WorkspaceThreadViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) = viewModel.denyApproval(id)
}
