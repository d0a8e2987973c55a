/*
 * Immutable state for the new-workspace screen: prompt, attachments, launch progress, error and
 * the launched workspace.
 */
package dev.belvovik.mobile.ui.projects

import dev.belvovik.mobile.ui.thread.PendingAttachment
import dev.belvovik.mobile.ui.thread.ready
import dev.belvovik.mobile.ui.thread.uploading

data class NewWorkspaceUiState(
    val promptText: String = "",
    val launching: Boolean = false,
    val error: String? = null,
    val launchedWorkspaceId: String? = null,
    val launchedWorkspaceTitle: String = "",
    val attachments: List<PendingAttachment> = emptyList(),
) {
    /**
     * Launching needs no launch in progress, no upload pending, and either non-blank text or a
     * ready attachment.
     */
    val canLaunch: Boolean
        get() = !launching &&
            !attachments.uploading &&
            (promptText.isNotBlank() || attachments.ready.isNotEmpty())
}
