/*
 * Forwards one attachment's local id to the view model for removal.
 */
package dev.belvovik.mobile.ui.thread

/** Bound reference to `WorkspaceThreadViewModel.removeAttachment`. */
internal class RemoveAttachmentRef(
  private val viewModel: WorkspaceThreadViewModel,
) : (Long) -> Unit {
  override fun invoke(localId: Long) {
    viewModel.removeAttachment(localId)
  }
}
