package dev.belvovik.mobile.ui.thread

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to `WorkspaceThreadViewModel.removeAttachment`. */
internal class RemoveAttachmentRef(
  receiver: Any?,
) : FunctionReferenceImpl(1, receiver, WorkspaceThreadViewModel::class.java, "removeAttachment", "removeAttachment(J)V", 0),
  (Long) -> Unit {
  /**
   * Takes a Long to match the descriptor given to the superclass constructor.
   */
  override fun invoke(p1: Long) {
    (receiver as WorkspaceThreadViewModel).removeAttachment(p1)
  }
}
