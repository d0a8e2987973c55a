package dev.belvovik.mobile.ui.thread

import dev.belvovik.mobile.ui.elevation.ElevationRequestUi

/**
 * Single UI state for the workspace thread screen.
 *
 *  - [entries]           ordered thread entries.
 *
 *  - [promptText]        mirrors the composer text field's value.
 *
 *  - [sending]           true while a prompt submission is in flight.
 *
 *  - [liveStatus]        human-readable status label, or null when there is none.
 *
 *  - [expandedActivity]  set of thread entry ids whose activity cards the user currently has
 *                        expanded.
 *
 *  - [pendingApprovals]  elevation requests currently waiting on a decision from this thread.
 *
 *  - [decidingApprovalIds] approval ids with an in-flight decision submission.
 *
 *  - [attachments]        composer attachments. Sending is disabled while any attachment is
 *                        still uploading.
 */
data class WorkspaceThreadUiState(
  val title: String = "",
  val projectId: String = "",
  val projectName: String = "",
  val entries: List<ThreadEntry> = emptyList(),
  val promptText: String = "",
  val loading: Boolean = true,
  val sending: Boolean = false,
  val liveStatus: String? = null,
  val error: String? = null,
  val expandedActivity: Set<String> = emptySet(),
  val pendingApprovals: List<ElevationRequestUi> = emptyList(),
  val decidingApprovalIds: Set<String> = emptySet(),
  val attachments: List<PendingAttachment> = emptyList(),
) {
  /**
   * Derived from the attachments list on every read, so it always reflects the latest upload
   * states.
   */
  val readyAttachments: List<PendingAttachment> get() = attachments.ready
  /**
   * Sending is blocked while any upload runs, even with text typed; otherwise it needs non-blank
   * text or at least one ready attachment. A prompt of "  " with one ready attachment can still be
   * sent.
   */
  val canSend: Boolean get() = !attachments.uploading && (promptText.isNotBlank() || readyAttachments.isNotEmpty())
}
