/*
 * Exposes the view model's approveApproval as a callback that takes an id.
 */
package dev.belvovik.mobile.ui.thread

internal class ApproveApprovalFunction(
    private val viewModel: WorkspaceThreadViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) = viewModel.approveApproval(id)
}
