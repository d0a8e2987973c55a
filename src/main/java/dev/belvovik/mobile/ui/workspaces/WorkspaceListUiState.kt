/*
 * Immutable snapshot of the workspace list screen, replaced whole on each change: the rows shown,
 * the unfiltered count, filter, sort, loading and error.
 */
package dev.belvovik.mobile.ui.workspaces

import dev.belvovik.mobile.ui.common.SortDirection

/**
 * A fresh instance starts loading, sorted by RECENT in that field's default direction.
 */
data class WorkspaceListUiState(
    /** The filtered + sorted list actually rendered. */
    val workspaces: List<WorkspaceSummary> = emptyList(),
    /** Count before applying [statusFilter]. */
    val totalCount: Int = 0,
    val statusFilter: String? = null,
    val loading: Boolean = true,
    val error: String? = null,
    val sortField: WorkspaceSortField = WorkspaceSortField.RECENT,
    val sortDirection: SortDirection = WorkspaceSortField.RECENT.defaultDirection,
)
