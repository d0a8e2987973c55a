package dev.belvovik.mobile.ui.thread

import android.net.Uri

/** Bound reference to `WorkspaceThreadViewModel.addAttachments`. */
internal class AddAttachmentsRef(
  private val receiver: Any?,
) : (List<Uri>) -> Unit {
  /**
   * Receiver must be a WorkspaceThreadViewModel; the whole list goes over in one call.
   */
  override fun invoke(p1: List<Uri>) {
    (receiver as WorkspaceThreadViewModel).addAttachments(p1)
  }
}
