package dev.belvovik.mobile.ui.thread

import android.net.Uri

/** Bound reference to `WorkspaceThreadViewModel.addAttachments`. */
internal class AddAttachmentsRef(
  private val viewModel: WorkspaceThreadViewModel,
) : (List<Uri>) -> Unit {
  /**
   * The whole list goes over in one call.
   */
  override fun invoke(uris: List<Uri>) {
    viewModel.addAttachments(uris)
  }
}
