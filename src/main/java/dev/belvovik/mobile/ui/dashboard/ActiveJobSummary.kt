/*
 * Carries the display fields of one job with its workspace and owner.
 */
package dev.belvovik.mobile.ui.dashboard

data class ActiveJobSummary(
    val jobId: String,
    val workspaceId: String,
    val workspaceTitle: String,
    val ownerName: String,
    val prompt: String,
    val status: String
)
