package dev.belvovik.mobile.ui.thread

/** Bound reference to `WorkspaceThreadViewModel.updatePrompt`. */
internal class UpdatePromptRef(
  private val receiver: Any?,
) : (String) -> Unit {
  /**
   * Receiver must be a WorkspaceThreadViewModel; the cast throws for anything else, including
   * null.
   */
  override fun invoke(p1: String) {
    (receiver as WorkspaceThreadViewModel).updatePrompt(p1)
  }
}
