package dev.belvovik.mobile.ui.thread

/** Bound reference to `WorkspaceThreadViewModel.removeAttachment`. */
internal class RemoveAttachmentRef(
  private val receiver: Any?,
) : (Long) -> Unit {
  /**
   * Takes a Long to match the descriptor given to the superclass constructor.
   */
  override fun invoke(p1: Long) {
    (receiver as WorkspaceThreadViewModel).removeAttachment(p1)
  }
}
