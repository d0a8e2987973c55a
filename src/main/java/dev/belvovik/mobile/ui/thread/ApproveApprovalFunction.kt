package dev.belvovik.mobile.ui.thread

internal class ApproveApprovalFunction(
    private val receiver: Any,
) : (String) -> Unit {
    /**
     * Casts receiver on each call; any non-WorkspaceThreadViewModel receiver throws
     * ClassCastException.
     */
    override fun invoke(id: String) = (receiver as WorkspaceThreadViewModel).approveApproval(id)
}
