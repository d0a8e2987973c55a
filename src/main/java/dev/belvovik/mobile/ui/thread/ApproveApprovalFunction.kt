package dev.belvovik.mobile.ui.thread

import kotlin.jvm.internal.FunctionReferenceImpl

private class ApproveApprovalFunction(
    receiver: Any,
) : (String) -> Unit,
    FunctionReferenceImpl(1, receiver, WorkspaceThreadViewModel::class.java, "approveApproval", "approveApproval(Ljava/lang/String;)V", 0) {
    /**
     * Casts receiver on each call; any non-WorkspaceThreadViewModel receiver throws
     * ClassCastException.
     */
    override fun invoke(id: String) = (receiver as WorkspaceThreadViewModel).approveApproval(id)
}
