package dev.belvovik.mobile.ui.thread

internal class DenyApprovalFunction(
    private val receiver: Any,
) : (String) -> Unit {
    /**
     * Receiver is cast per call; passing anything but WorkspaceThreadViewModel throws
     * ClassCastException.
     */
    override fun invoke(id: String) = (receiver as WorkspaceThreadViewModel).denyApproval(id)
}
