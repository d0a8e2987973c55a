package dev.belvovik.mobile.ui.projects

/** Per-project aggregates. */
data class ProjectStats(
    val workspaceCount: Int,
    val openTaskCount: Int,
    val doneTaskCount: Int,
    val lastActivity: String,
)
