package dev.belvovik.mobile.ui.thread

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to `WorkspaceThreadViewModel.updatePrompt`. */
internal class UpdatePromptRef(
  receiver: Any?,
) : FunctionReferenceImpl(1, receiver, WorkspaceThreadViewModel::class.java, "updatePrompt", "updatePrompt(Ljava/lang/String;)V", 0),
  (String) -> Unit {
  /**
   * Receiver must be a WorkspaceThreadViewModel; the cast throws for anything else, including
   * null.
   */
  override fun invoke(p1: String) {
    (receiver as WorkspaceThreadViewModel).updatePrompt(p1)
  }
}
