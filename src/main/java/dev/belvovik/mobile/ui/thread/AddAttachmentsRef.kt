package dev.belvovik.mobile.ui.thread

import android.net.Uri
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to `WorkspaceThreadViewModel.addAttachments`. */
internal class AddAttachmentsRef(
  receiver: Any?,
) : FunctionReferenceImpl(1, receiver, WorkspaceThreadViewModel::class.java, "addAttachments", "addAttachments(Ljava/util/List;)V", 0),
  (List<Uri>) -> Unit {
  /**
   * Receiver must be a WorkspaceThreadViewModel; the whole list goes over in one call.
   */
  override fun invoke(p1: List<Uri>) {
    (receiver as WorkspaceThreadViewModel).addAttachments(p1)
  }
}
