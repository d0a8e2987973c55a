package dev.belvovik.mobile.ui.projects

import dev.belvovik.mobile.ui.common.SortDirection

/**
 * The defaults are the state before the first load: loading, with no projects and no error.
 */
data class ProjectsListUiState(
    val projects: List<ProjectSummary> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
    /// Active sort field.
    val sortField: ProjectSortField = ProjectSortField.RECENT,
    /// Active direction; defaults to the natural direction of the
    /// default [sortField].
    val sortDirection: SortDirection = ProjectSortField.RECENT.defaultDirection,
    /// Current search query.
    val query: String = "",
)
