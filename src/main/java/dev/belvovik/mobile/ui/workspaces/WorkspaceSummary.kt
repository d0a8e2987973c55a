/*
 * Read-only summary of one workspace; createdAt and updatedAt stay plain strings, and the running
 * and waiting flags default to false when omitted.
 */
package dev.belvovik.mobile.ui.workspaces

data class WorkspaceSummary(
    val id: String,
    val title: String,
    val ownerName: String,
    val status: String,
    val createdAt: String,
    val updatedAt: String,
    val isRunning: Boolean = false,
    val isWaiting: Boolean = false,
)
