package dev.belvovik.mobile.ui.thread

import kotlin.jvm.internal.FunctionReferenceImpl

private class ToggleActivityFunction(
    receiver: Any,
) : (String) -> Unit,
    FunctionReferenceImpl(1, receiver, WorkspaceThreadViewModel::class.java, "toggleActivity", "toggleActivity(Ljava/lang/String;)V", 0) {
    /**
     * Each call casts receiver; a receiver of another type throws ClassCastException.
     */
    override fun invoke(id: String) = (receiver as WorkspaceThreadViewModel).toggleActivity(id)
}
