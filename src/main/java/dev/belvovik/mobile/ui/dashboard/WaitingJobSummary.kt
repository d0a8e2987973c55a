package dev.belvovik.mobile.ui.dashboard

/** One elevation request waiting on a decision. */
data class WaitingJobSummary(
    val requestId: String,
    val workspaceId: String,
    val workspaceTitle: String,
    val ownerName: String,
    val action: String,
    val risk: String,
    val requestedAt: String,
)
