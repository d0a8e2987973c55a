package dev.belvovik.mobile.ui.projects

/**
 * stats defaults to null, so a summary can exist before its aggregates are known.
 */
data class ProjectSummary(
    val id: String,
    val name: String,
    val subtitle: String,
    val icon: String,
    val iconUrl: String?,
    val isSystem: Boolean,
    val createdAt: String,
    val stats: ProjectStats? = null,
) {
  /** Latest thing that moved in this project, falling back to when it was created. */
  val lastActivity: String get() = stats?.lastActivity ?: createdAt
}
