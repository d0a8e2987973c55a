package dev.belvovik.mobile.ui.workspaces

/**
 * One project's workspaces, with the loading and error state of the screen.
 */
data class ProjectWorkspacesUiState(
    val workspaces: List<WorkspaceSummary> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
)
