package dev.belvovik.mobile.ui.thread

import kotlin.jvm.internal.FunctionReferenceImpl

private class DenyApprovalFunction(
    receiver: Any,
) : (String) -> Unit,
    FunctionReferenceImpl(1, receiver, WorkspaceThreadViewModel::class.java, "denyApproval", "denyApproval(Ljava/lang/String;)V", 0) {
    /**
     * Receiver is cast per call; passing anything but WorkspaceThreadViewModel throws
     * ClassCastException.
     */
    override fun invoke(id: String) = (receiver as WorkspaceThreadViewModel).denyApproval(id)
}
